/*
 * Blinks the phone's flashlight two or three times at random intervals. Every on and off step is
 * posted to the main looper with growing delays, and a completion callback is posted last. Only
 * the first camera that reports a flash unit is used, and torch errors are logged rather than
 * thrown.
 */
package com.dorvafen.game

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.random.Random

/** Linterna del teléfono: parpadeos breves. */
object Torch {
    fun available(context: Context): Boolean = cameraId(context) != null

    /**
     * Titila unas veces y queda apagada; al acabar llama [onDone],
     * también si el teléfono no tiene linterna.
     */
    fun flicker(context: Context, onDone: () -> Unit = {}) {
        val id = cameraId(context)
        // With no usable camera, onDone runs at once, before flicker returns.
        if (id == null) {
            onDone()
            return
        }
        val manager = context.getSystemService(CameraManager::class.java)
        val handler = Handler(Looper.getMainLooper())
        // Offsets add up from zero. For two flashes: on at 0, off 40–139 ms later, then 80–319 ms
        // until the next on, and so on.
        var at = 0L
        val flashes = Random.nextInt(2, 4)
        repeat(flashes) {
            handler.postDelayed({ setTorch(manager, id, true) }, at)
            at += Random.nextLong(40, 140)
            handler.postDelayed({ setTorch(manager, id, false) }, at)
            at += Random.nextLong(80, 320)
        }
        handler.postDelayed({ onDone() }, at)
    }

    private fun setTorch(manager: CameraManager, id: String, on: Boolean) {
        try {
            manager.setTorchMode(id, on)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo usar la linterna", e)
        }
    }

    private fun cameraId(context: Context): String? {
        val manager = context.getSystemService(CameraManager::class.java) ?: return null
        return try {
            // Any exception during lookup yields null, so flicker treats it like a phone without a
            // torch.
            manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (e: Exception) {
            null
        }
    }

    private const val TAG = "Torch"
}
