/*
 * Runs a foreground service that keeps the app alive in the background, with an ongoing
 * notification showing the demon currently carried or a generic haunting text. The companion's
 * running flag is set only after startForeground succeeds and cleared in onDestroy, and it gates
 * start, stop and refresh. After starting, the service hands control to FallenApp.updateHaunting,
 * which decides whether the exchange runs; onDestroy calls it again so the exchange can react to
 * the service going away.
 */
package com.dorvafen.game

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.text.DateFormat
import java.util.Date

/**
 * Mantiene el residente vivo en segundo plano para que reciba avisos de demonios.
 */
class HauntService : Service() {

    companion object {
        private const val TAG = "HauntService"
        private const val CHANNEL = "haunt"
        private const val NOTIFICATION_ID = 1

        /** Verdadero mientras el servicio de verdad está activo. */
        var running = false
            private set

        fun start(context: Context) {
            // If startForegroundService throws IllegalStateException, it is only logged and
            // running stays false, so a later updateHaunting call tries again.
            if (running) return

            try {
                context.startForegroundService(Intent(context, HauntService::class.java))
            } catch (e: IllegalStateException) {
                Log.w(TAG, "No se pudo arrancar", e)
            }
        }

        fun stop(context: Context) {
            if (!running) return

            context.stopService(Intent(context, HauntService::class.java))
        }

        /**
         * Actualiza la notificación con el demonio que se lleva, si el servicio está activo.
         */
        fun refresh(context: Context) {
            if (!running) return

            // Rebuilds the whole notification and posts it under the foreground notification's ID,
            // which replaces the one shown by startForeground.
            context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(context))
        }

        private fun notification(context: Context): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL,
                context.getString(R.string.haunt_channel),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = context.getString(R.string.haunt_channel_desc)
                setShowBadge(false)
            }
            // This runs on every build; creating a channel that already exists is allowed by
            // Android and does not reset the user's channel settings.
            manager.createNotificationChannel(channel)

            // Assumes the application class is FallenApp; the store is read at build time, so the
            // text only changes when refresh is called.
            val carried = (context.applicationContext as FallenApp).store.carried.value

            val builder = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_666)
                .setContentIntent(openGame(context))
                .setOngoing(true)

            if (carried != null) {
                builder
                    .setContentTitle(
                        context.getString(
                            R.string.haunt_possessed_title,
                            carried.demon.name.shown(context)
                        )
                    )
                    .setContentText(
                        context.getString(
                            R.string.possessed_since,
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(carried.since))
                        )
                    )
                    .setLargeIcon(sigilBitmap(carried.demon, 192))
            } else {
                builder
                    .setContentTitle(context.getString(R.string.haunt_title))
                    .setContentText(context.getString(R.string.haunt_text))
            }

            // Color del demonio, o rojo si no se lleva ninguno.
            builder.setColor(if (carried != null) carried.demon.color else Color.rgb(0xC8, 0x14, 0x1F))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, this shows the notification at once instead of letting
                // the system defer it.
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }

            return builder.build()
        }
    }

    private val app get() = application as FallenApp

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The location type is added only when DemonExchange.NEEDS_LOCATION is set; otherwise the
        // service declares only the connected-device type.
        val serviceType =
            if (DemonExchange.NEEDS_LOCATION) {
                // Con localización si el intercambio la necesita.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }

        try {
            startForeground(NOTIFICATION_ID, notification(this), serviceType)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo seguir en segundo plano", e)
            // START_NOT_STICKY keeps the system from recreating a service that could not enter the
            // foreground.
            stopSelf()
            return START_NOT_STICKY
        }

        running = true

        // Example: game hidden and permissions still granted, so updateHaunting now sees running
        // true and starts the exchange with lowPower true. If permissions were lost, the service
        // stops itself instead.
        if (!app.wantsBackground()) stopSelf() else app.updateHaunting()

        return START_STICKY
    }

    override fun onDestroy() {
        // A service whose startForeground failed never ran, so it does not call updateHaunting,
        // which would only start it again.
        val wasRunning = running
        // Cleared before updateHaunting runs, so that call treats the service as gone and stops
        // the exchange when the game is not visible.
        running = false

        super.onDestroy()

        if (wasRunning) app.updateHaunting()
    }
}
