/*
 * Puts a sigil image on the lock screen while a demon is carried and the WALLPAPER setting is on,
 * and takes it down otherwise. `update` reads the carried demon and the setting from `FallenApp`,
 * then either sets a screen-sized bitmap from `screenBitmap` or clears the lock wallpaper. The
 * wallpaper id returned by `setBitmap` is kept in private preferences. Clearing and `lockHasOwn`
 * both compare the current lock id against that stored id, so only a wallpaper this object set
 * counts as its own.
 */
package com.dorvafen.game

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import java.io.IOException
import kotlin.math.min

/**
 * El sello del demonio en la pantalla de bloqueo. Solo toca el fondo de bloqueo, y solo borra el
 * que puso él.
 */
object PossessedWallpaper {
    private const val TAG = "PossessedWallpaper"
    private const val PREFS = "sello"
    private const val SET_ID = "puesto"

    /**
     * Both checks must pass, so `update` does nothing on devices that lack wallpaper support or
     * forbid changing it.
     */
    fun supported(context: Context): Boolean {
        val manager = WallpaperManager.getInstance(context)
        return manager.isWallpaperSupported && manager.isSetWallpaperAllowed
    }

    /** ¿Tiene la pantalla de bloqueo un fondo propio, que no sea el sello? */
    fun lockHasOwn(context: Context): Boolean {
        val id = WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_LOCK)
        // With no stored id the default is -1, so any positive lock id counts as the user's own.
        return id > 0 && id != prefs(context).getInt(SET_ID, -1)
    }

    fun update(context: Context) {
        if (!supported(context)) return
        val app = context.applicationContext as FallenApp
        val carried = app.store.carried.value
        val manager = WallpaperManager.getInstance(context)
        val prefs = prefs(context)
        val mine = prefs.getInt(SET_ID, -1)
        try {
            if (app.settings[Settings.Key.WALLPAPER] && carried != null) {
                // Each call renders a fresh bitmap. The null crop hint uses the whole image, and
                // the returned id replaces the stored one.
                val id = manager.setBitmap(screenBitmap(context, carried.demon), null, true, WallpaperManager.FLAG_LOCK)
                prefs.edit().putInt(SET_ID, id).apply()
            } else if (mine > 0 && manager.getWallpaperId(WallpaperManager.FLAG_LOCK) == mine) {
                manager.clear(WallpaperManager.FLAG_LOCK)
                prefs.edit().remove(SET_ID).apply()
            }
        } catch (e: IOException) {
            // On failure the stored id is left unchanged.
            Log.w(TAG, "No se pudo cambiar el fondo de bloqueo", e)
        }
    }

    /** El sello centrado en un lienzo del tamaño de la pantalla. */
    private fun screenBitmap(context: Context, demon: Demon): Bitmap {
        val metrics = context.resources.displayMetrics
        val screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        // The sigil is a square as wide as the shorter side. For example, at 1080×2400 the side is
        // 1080, drawn at x 0 and y (2400−1080)/2 = 660.
        val side = min(metrics.widthPixels, metrics.heightPixels)
        Canvas(screen).apply {
            drawColor(Color.rgb(10, 4, 5))
            drawBitmap(sigilBitmap(demon, side), (metrics.widthPixels - side) / 2f, (metrics.heightPixels - side) / 2f, null)
        }
        return screen
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
