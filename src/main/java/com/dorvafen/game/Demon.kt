/*
 * Holds one demon and converts it to and from JSON with Spanish keys. toBytes encodes the JSON
 * text. fromJson rebuilds a Demon, rejecting ids outside 1 to 64 characters, filling a missing or
 * empty name or title from the ones derived from the id, and cutting received ones to the limits
 * below.
 */
package com.dorvafen.game

import org.json.JSONArray
import org.json.JSONObject

/**
 * Un demonio: su identidad, el momento en el que nació y sus mensajes.
 */
data class Demon(
    val id: String,
    val bornAt: Long,
    val messages: List<Message> = emptyList(),
    val name: DemonName = DemonNames.of(id),
) {
    /**
     * Neither stored nor sent: recomputed from the id on every read.
     */
    val color: Int get() = DemonColors.of(id)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("nace", bornAt)
        .put("nombre", name.name)
        .put("titulo", name.title)
        .put("mensajes", JSONArray(messages.map { it.toJson() }))

    fun toBytes(): ByteArray = toJson().toString().toByteArray()

    companion object {
        const val MAX_BYTES = 65_536

        fun fromJson(o: JSONObject): Demon {
            // A missing message array gives an empty list, while a missing id or birth time throws
            // JSONException.
            val messages = o.optJSONArray("mensajes") ?: JSONArray()
            val id = o.getString("id")
            // El id debe tener entre 1 y 64 caracteres.
            require(id.length in 1..64) { "identificador no válido" }
            val named = DemonNames.of(id)
            return Demon(
                id = id,
                bornAt = o.getLong("nace"),
                messages = (0 until messages.length()).map { Message.fromJson(messages.getJSONObject(it)) },
                name = DemonName(
                    name = o.optString("nombre").ifEmpty { named.name }.take(MAX_NAME_CHARS),
                    title = o.optString("titulo").ifEmpty { named.title }.take(MAX_TITLE_CHARS),
                ),
            )
        }

        /** Nombres y títulos recibidos se acortan a estos límites. */
        private const val MAX_NAME_CHARS = 40
        private const val MAX_TITLE_CHARS = 60
    }
}
