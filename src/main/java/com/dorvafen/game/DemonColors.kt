package com.dorvafen.game

import kotlin.random.Random

/**
 * Paleta de colores de los demonios. El color NO viene en el demonio recibido:
 * se deriva de su identificador.
 */
object DemonColors {

    /**
     * Order matters: reordering or adding colors changes the color of every existing demon.
     */
    val PALETTE = listOf(
        0xFFC8141F.toInt(), // carmesí
        0xFFFF6A2A.toInt(), // naranja sangre
        0xFFA35CFF.toInt(), // púrpura torturado
        0xFF5CC8FF.toInt(), // cian espectral
        0xFFE0B04A.toInt(), // ámbar
        0xFFC9D43A.toInt(), // amarillo enfermo
        0xFF3FD69A.toInt(), // verde pudrición
    )

    /** El color se deriva del identificador del demonio. */
    fun of(id: String): Int = PALETTE.random(Random(id.hashCode() * 17 + 666))
}
