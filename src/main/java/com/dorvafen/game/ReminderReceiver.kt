package com.dorvafen.game

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** La alarma de [Reminders]: un aviso mientras se lleva demonio, y la siguiente alarma. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as FallenApp
        // With nothing carried there is no reminder and no next alarm, so the alarm chain stops
        // here.
        val carried = app.store.carried.value ?: return
        // La linterna acaba más tarde: el receptor sigue vivo hasta que avisa.
        val pending = goAsync()
        Reminders.remind(context, carried, app.settings) {
            // The next alarm is set only after the reminder ends; finish() then releases the
            // goAsync hold.
            Reminders.schedule(context)
            pending.finish()
        }
    }
}
