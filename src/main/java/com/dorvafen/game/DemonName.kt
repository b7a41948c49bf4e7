package com.dorvafen.game

import android.content.Context

/** Nombre y título de un demonio. */
data class DemonName(val name: String, val title: String) {
    /**
     * localize relies on this single space before the title to find it as a suffix.
     */
    override fun toString() = "$name $title"

    /**
     * El nombre tal como se pinta: el título se traduce cuando se trata de uno
     * que conocemos.
     */
    fun shown(context: Context): String = DemonNames.localize(context, toString())
}
