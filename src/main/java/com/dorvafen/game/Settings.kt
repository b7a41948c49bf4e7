package com.dorvafen.game

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persistent on/off settings, backed by SharedPreferences.
 */
class Settings(context: Context, fileName: String = "ajustes") {

    /**
     * The pref strings are the stored keys, so renaming them discards saved values and the
     * defaults come back.
     */
    enum class Key(val pref: String, val default: Boolean) {
        HEARTBEAT("latido", true),
        WHISPERS("susurros", true),
        TORCH("linterna", false),
        WALLPAPER("fondo", false)
    }

    private val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    /**
     * The values are read once, at construction. Later writes to the same file from outside this
     * instance are not seen.
     */
    private val _values = MutableStateFlow(
        Key.entries.associateWith { prefs.getBoolean(it.pref, it.default) }
    )

    /**
     * All settings at once, as a flow.
     */
    val values: StateFlow<Map<Key, Boolean>> = _values

    operator fun get(key: Key): Boolean = _values.value.getValue(key)

    /** Runs when any setting changes. */
    var onChanged: (Key) -> Unit = {}

    operator fun set(key: Key, on: Boolean) {
        // Setting a value that has not changed does nothing, so onChanged only fires on a real
        // change.
        if (get(key) == on) return
        prefs.edit { putBoolean(key.pref, on) }
        // A new map replaces the old one, so StateFlow emits. Changing the map in place would not
        // notify collectors.
        _values.value = _values.value + (key to on)
        onChanged(key) // after the new value is stored
    }

    /**
     * Whether the intro has been seen.
     */
    var introSeen: Boolean
        get() = prefs.getBoolean("bienvenida", false)
        set(value) = prefs.edit { putBoolean("bienvenida", value) }
}
