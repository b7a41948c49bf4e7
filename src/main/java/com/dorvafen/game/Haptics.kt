package com.dorvafen.game

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Vibraciones del juego: latido, llegada y salida de un demonio.
 */
object Haptics {

    // Dos golpes (lub-dub), una pausa y otros dos golpes.
    val HEARTBEAT = longArrayOf(0, 70, 120, 110, 650, 70, 120, 110)
    /**
     * Each amplitude matches the timing at the same index; zeros fall on the pauses.
     */
    private val HEARTBEAT_AMPLITUDES = intArrayOf(0, 140, 0, 255, 0, 140, 0, 255)

    /** Latido doble. */
    fun heartbeat(context: Context) = vibrate(context, HEARTBEAT, HEARTBEAT_AMPLITUDES)

    /** Llega un demonio. */
    fun arrival(context: Context) {
        vibrate(
            context,
            longArrayOf(0, 400, 120, 60, 60, 60, 60, 60, 60, 300),
            intArrayOf(0, 255, 0, 120, 0, 160, 0, 200, 0, 255)
        )
    }

    /** Se va el demonio: una vibración suave. */
    fun departure(context: Context) {
        vibrate(context, longArrayOf(0, 600), intArrayOf(0, 60))
    }

    private fun vibrate(context: Context, timings: LongArray, amplitudes: IntArray) {
        // En modo silencio no vibra.
        if (context.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return
        }

        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            } ?: return

        if (!vibrator.hasVibrator()) return

        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
    }
}
