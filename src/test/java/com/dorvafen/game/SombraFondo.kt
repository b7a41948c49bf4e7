package com.dorvafen.game

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Sombra del fondo de pantalla para SDK 35, registrada en robolectric.properties: la de Robolectric
 * 4.18.1 nombra en sus métodos una clase de SDK 36 (WallpaperDescription) y no carga. Guarda cada
 * fondo por pantalla (FLAG_LOCK, FLAG_SYSTEM) con su id, como hace el sistema.
 */
@Implements(WallpaperManager::class)
class SombraFondo {
    val fondos = HashMap<Int, Pair<Int, Bitmap>>()
    private var ultimoId = 0

    @Implementation
    protected fun isWallpaperSupported() = true

    @Implementation
    protected fun isSetWallpaperAllowed() = true

    /**
     * -1 marks a screen with no stored wallpaper.
     */
    @Implementation
    protected fun getWallpaperId(which: Int): Int = fondos[which]?.first ?: -1

    @Implementation
    protected fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        // Pre-increment starts ids at 1, so they never equal -1, and every set gets a new id,
        // counted across all screens.
        fondos[which] = ++ultimoId to bitmap
        return ultimoId
    }

    @Implementation
    protected fun clear(which: Int) {
        // Does not reset the counter, so later ids keep rising.
        fondos.remove(which)
    }
}
