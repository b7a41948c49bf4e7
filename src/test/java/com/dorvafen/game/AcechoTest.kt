/*
 * Robolectric tests for what a carried demon does outside the game screen. They cover reminder
 * alarms handled by `ReminderReceiver`, night silence, whisper notifications, `Reminders.choose`,
 * cleanup on departure, the lock-screen sigil, the `HauntService` notification and arrival and
 * departure vibrations. Helpers fake the local hour by changing the default time zone, leave
 * exactly one setting on, and fire the single scheduled alarm before draining the main looper.
 */
package com.dorvafen.game

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AcechoTest {
    private val app = ApplicationProvider.getApplicationContext<FallenApp>()
    private val alarmas = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val avisos = app.getSystemService(NotificationManager::class.java)
    private val vibrador = shadowOf(app.getSystemService(Vibrator::class.java))
    private val fondo = Shadow.extract<SombraFondo>(WallpaperManager.getInstance(app))
    /**
     * The starting zone is saved so that `zonaDeSiempre` can restore it after each test changes it
     * with `aLas`.
     */
    private val zona = TimeZone.getDefault()

    @After
    fun zonaDeSiempre() = TimeZone.setDefault(zona)

    /** La hora local pasa a ser [hora] con una zona horaria a medida. */
    private fun aLas(hora: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        // Picks the whole-hour offset that turns the current UTC hour into `hora`. The +36 keeps
        // the operand positive, and the result lies in -12..11. For example, with UTC 10 and hora
        // 2, (2−10+36)%24−12 = −8, which gives "GMT-08:00" and a local hour of 2. "%+03d" always
        // writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format((hora - utc + 36) % 24 - 12)))
    }

    /**
     * Sets every key, so keys left over from earlier writes cannot leak into the test.
     */
    private fun soloActivo(clave: Settings.Key) = Settings.Key.entries.forEach { app.settings[it] = it == clave }

    /**
     * `single()` fails when no alarm or more than one alarm is pending, so every use also checks
     * there is exactly one.
     */
    private fun alarma(): ShadowAlarmManager.ScheduledAlarm = alarmas.scheduledAlarms.single()

    private fun suena() {
        alarmas.fireAlarm(alarma())
        // Idling the main looper lets the broadcast and the receiver's `goAsync` completion run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun invocarPoneLaAlarmaDelReceptor() {
        app.store.summon()
        // Reads the intent saved in the alarm's PendingIntent to find which component it targets.
        val intento = shadowOf(alarma().operation).savedIntent
        assertEquals(ReminderReceiver::class.java.name, intento.component!!.className)
    }

    @Test
    fun deDiaConSoloElLatidoLateYPoneLaSiguiente() {
        aLas(12)
        soloActivo(Settings.Key.HEARTBEAT)
        app.store.summon()
        suena()
        assertArrayEquals(Haptics.HEARTBEAT, vibrador.pattern)
        // Expects exactly one pending alarm after the firing.
        assertNotNull(alarma())
    }

    @Test
    fun conSoloSusurrosLlegaUnoDeSusMensajes() {
        aLas(12)
        soloActivo(Settings.Key.WHISPERS)
        app.store.summon()
        app.store.leave("no duermas")
        suena()
        val susurro = shadowOf(avisos).allNotifications.single()
        // The whisper text is the message left by `leave`, wrapped in «».
        assertEquals("«no duermas»", susurro.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun deNocheCallaPeroPoneLaSiguiente() {
        aLas(2)
        app.store.summon()
        // Summoning vibrates on arrival, so the later equality shows the night-time alarm added no
        // vibration of its own.
        val llegada = vibrador.pattern
        suena()
        assertArrayEquals(llegada, vibrador.pattern)
        assertTrue(shadowOf(avisos).allNotifications.isEmpty())
        assertNotNull(alarma())
    }

    @Test
    fun elegirSigueSuTiradaYLaLinternaNoEsReserva() {
        val latido = Reminders.Kind.HEARTBEAT
        val susurro = Reminders.Kind.WHISPER
        // These expectations pin the roll mapping: with all kinds on, 1 gives a whisper, 2 the
        // torch and 5 the heartbeat. With the torch off, 2 falls to the heartbeat. With only the
        // torch on, 0 gives null instead of the torch.
        assertEquals(susurro, Reminders.choose(1, heartbeat = true, whispers = true, torch = true))
        assertEquals(Reminders.Kind.TORCH, Reminders.choose(2, heartbeat = true, whispers = true, torch = true))
        assertEquals(latido, Reminders.choose(5, heartbeat = true, whispers = true, torch = true))
        assertEquals(latido, Reminders.choose(2, heartbeat = true, whispers = true, torch = false))
        assertEquals(susurro, Reminders.choose(5, heartbeat = false, whispers = true, torch = true))
        assertNull(Reminders.choose(0, heartbeat = false, whispers = false, torch = true))
    }

    @Test
    fun alIrseSeCancelanLaAlarmaYElSusurro() {
        aLas(12)
        soloActivo(Settings.Key.WHISPERS)
        app.store.summon()
        suena()
        // Departing must remove both the pending alarm and the whisper notification that was
        // already shown.
        app.store.departed(app.store.carried.value!!.demon)
        assertTrue(alarmas.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(avisos).allNotifications.isEmpty())
    }

    @Test
    fun elSelloDelBloqueoSoloSeBorraSiEsElSuyo() {
        app.store.summon()
        // Only the setting changes here, with no explicit `update` call, yet the lock entry is
        // expected to appear and, below, to disappear.
        app.settings[Settings.Key.WALLPAPER] = true
        assertEquals(setOf(WallpaperManager.FLAG_LOCK), fondo.fondos.keys)
        app.settings[Settings.Key.WALLPAPER] = false
        assertTrue(fondo.fondos.isEmpty())
        app.settings[Settings.Key.WALLPAPER] = true
        val propio = WallpaperManager.getInstance(app)
            .setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK)
        app.store.departed(app.store.carried.value!!.demon)
        assertEquals(propio, fondo.fondos[WallpaperManager.FLAG_LOCK]!!.first)
    }

    @Test
    fun elServicioAvisaConElNombreDelDemonioOLibre() {
        shadowOf(app).grantPermissions(*DemonExchange.PERMISSIONS)
        val control = Robolectric.buildService(HauntService::class.java).create().startCommand(0, 1)
        val servicio = control.get()
        val aviso = { shadowOf(avisos).getNotification(shadowOf(servicio).lastForegroundNotificationId) }
        assertEquals(app.getString(R.string.haunt_title), aviso().extras.getString(Notification.EXTRA_TITLE))
        app.store.summon()
        // The possessed title embeds the demon's shown name, so the test rebuilds it the same way.
        val nombre = app.store.carried.value!!.demon.name.shown(app)
        assertEquals(app.getString(R.string.haunt_possessed_title, nombre), aviso().extras.getString(Notification.EXTRA_TITLE))
        control.destroy()
    }

    @Test
    fun siNoPuedeSeguirEnSegundoPlanoNoVuelveAArrancar() {
        shadowOf(app).grantPermissions(*DemonExchange.PERMISSIONS)
        val control = Robolectric.buildService(HauntService::class.java).create()
        // Makes `startForeground` throw, imitating a start that is not allowed.
        shadowOf(control.get()).setThrowInStartForeground(IllegalStateException())
        control.startCommand(0, 1)
        // Clears earlier starts so the final check only sees a restart requested during `destroy`.
        shadowOf(app).clearStartedServices()
        control.destroy()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun llegadaYSalidaVibranDistintoSalvoEnSilencio() {
        app.store.summon()
        val llegada = vibrador.pattern
        app.store.departed(app.store.carried.value!!.demon)
        // Departure uses the two-entry pattern {0, 600}, while arrival uses ten entries.
        assertArrayEquals(longArrayOf(0, 600), vibrador.pattern)
        assertEquals(10, llegada.size)
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        // With the ringer silent, this arrival must not vibrate, so the departure pattern is still
        // the last one.
        app.store.summon()
        assertArrayEquals(longArrayOf(0, 600), vibrador.pattern)
    }
}
