package com.dorvafen.game

/** Visita de un demonio: quién vino, cuándo llegó y cuándo se fue. */
data class Trace(
    val demonId: String,
    val demonName: String,
    val arrivedAt: Long,
    val leftAt: Long,
)
