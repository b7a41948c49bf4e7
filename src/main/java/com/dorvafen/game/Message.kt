package com.dorvafen.game

import org.json.JSONObject

/** Un papelito que un portador dejó al demonio: el texto y cuándo lo dejó. */
data class Message(val text: String, val at: Long) {
    fun toJson(): JSONObject = JSONObject().put("texto", text).put("cuando", at)

    companion object {
        // getString and getLong throw JSONException when a key is missing; the keys must match
        // toJson.
        fun fromJson(o: JSONObject) = Message(o.getString("texto"), o.getLong("cuando"))
    }
}
