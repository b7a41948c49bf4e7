package com.dorvafen.game

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioAttributes
import android.net.Uri
import android.os.SystemClock
import java.util.Calendar
import kotlin.random.Random

/**
 * Reminders delivered while the game is in the background: a heartbeat,
 * a whisper notification or a torch flicker.
 */
object Reminders {

    private const val NOTIFICATION_ID = 2
    private const val CHANNEL = "susurros"

    // Range of the random delay between reminders, in minutes.
    private const val MIN_MINUTES = 20
    private const val MAX_MINUTES = 60

    /**
     * Quiet from 23:00 to 08:00.
     */
    private const val QUIET_FROM = 23
    private const val QUIET_UNTIL = 8

    /**
     * Schedules the next reminder after a random delay, one alarm at a time.
     */
    fun schedule(context: Context) {
        // Random.nextLong excludes the upper bound, so the delay runs from 20 minutes up to just
        // under 60 minutes, in milliseconds.
        val delayMs = Random.nextLong(
            MIN_MINUTES * 60_000L,
            MAX_MINUTES * 60_000L
        )
        // Only one alarm is set here; the next reminder is scheduled by calling this again, and an
        // alarm set with the same PendingIntent replaces the pending one.
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                intent(context)
            )
    }

    fun cancel(context: Context) {
        // Cancelling matches the alarm through an equal PendingIntent, so intent() must keep the
        // same request code, target and flags as when scheduling.
        context.getSystemService(AlarmManager::class.java).cancel(intent(context))
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    /**
     * Performs one reminder, then calls [onDone]. The torch flicker is
     * asynchronous and calls [onDone] itself through [Torch].
     */
    fun remind(
        context: Context,
        carried: DemonStore.Carried,
        settings: Settings,
        onDone: () -> Unit
    ) {
        // During quiet hours no kind is chosen, but onDone still runs, so the reminder cycle is
        // not broken.
        val kind = if (quiet(context)) null else choose(
            Random.nextInt(6),
            settings[Settings.Key.HEARTBEAT],
            settings[Settings.Key.WHISPERS],
            settings[Settings.Key.TORCH]
        )
        when (kind) {
            Kind.WHISPER -> whisper(context, carried.demon)
            Kind.HEARTBEAT -> Haptics.heartbeat(context)
            // The torch calls onDone itself when it finishes, so returning here stops onDone from
            // running twice.
            Kind.TORCH -> return Torch.flicker(context, onDone)
            null -> Unit
        }
        onDone()
    }

    /**
     * Which of the three this one will be, from the roll and the saved choices.
     *
     * If the rolled kind is switched off, falls back to the first enabled of
     * heartbeat and whisper, or to nothing.
     */
    fun choose(roll: Int, heartbeat: Boolean, whispers: Boolean, torch: Boolean): Kind? {
        // With rolls 0 to 5: 0 and 1 give a whisper (2 in 6), 2 gives the torch (1 in 6), and 3 to
        // 5 give a heartbeat (3 in 6).
        val chosen = when (roll) {
            0, 1 -> Kind.WHISPER   // twice as likely as the others
            2 -> Kind.TORCH
            else -> Kind.HEARTBEAT
        }
        val on = mapOf(Kind.HEARTBEAT to heartbeat, Kind.WHISPER to whispers, Kind.TORCH to torch)
        // The torch is never a fallback. With only the torch enabled, it can happen on roll 2
        // alone; any other roll yields nothing.
        return if (on[chosen] == true) chosen else listOf(Kind.HEARTBEAT, Kind.WHISPER).firstOrNull { on.getValue(it) }
    }

    // True during the night hours or when the system filters interruptions.
    private fun quiet(context: Context): Boolean {
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The hours wrap past midnight, so this is an OR: 23:00 up to 07:59 counts as night.
        val night = hour >= QUIET_FROM || hour < QUIET_UNTIL
        val nm = context.getSystemService(NotificationManager::class.java)
        // Anything above INTERRUPTION_FILTER_ALL means some interruptions are suppressed.
        return night || nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
    }

    enum class Kind { HEARTBEAT, WHISPER, TORCH }

    private fun whisper(context: Context, demon: Demon) {
        val nm = context.getSystemService(NotificationManager::class.java)

        // Without permission to notify, fall back to the heartbeat.
        if (!nm.areNotificationsEnabled()) {
            Haptics.heartbeat(context)
            return
        }

        // Channel with its own sound and the heartbeat vibration pattern.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.whisper_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Creating a channel that already exists does not change its sound or vibration,
                // so these settings only take effect the first time.
                description = context.getString(R.string.whisper_channel_desc)
                setSound(
                    Uri.parse("android.resource://${context.packageName}/${R.raw.zumbido}"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                enableVibration(true)
                vibrationPattern = Haptics.HEARTBEAT
                setShowBadge(false)
            }
        )

        // One of the demon's own messages if it has any, otherwise a stock whisper.
        val text = demon.messages.randomOrNull()?.text
            ?: context.resources.getStringArray(R.array.whispers).random()

        // The fixed id replaces any earlier whisper instead of stacking them, and cancel() removes
        // it.
        nm.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_666)
                .setLargeIcon(sigilBitmap(demon, 192))
                .setContentTitle(demon.name.shown(context))
                .setContentText("«$text»")
                .setStyle(Notification.BigTextStyle().bigText("«$text»"))
                .setContentIntent(openGame(context))
                .setAutoCancel(true)
                .setColor(demon.color)
                .build()
        )
    }

    /**
     * Request code 0 plus an explicit receiver makes every call return a matching PendingIntent,
     * which both schedule and cancel rely on.
     */
    private fun intent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
}

/**
 * The sigil as a square bitmap on a near-black background, used as the
 * notification's large icon.
 */
fun sigilBitmap(demon: Demon, size: Int): Bitmap {
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.rgb(10, 4, 5))

    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke width scales with the bitmap: at 192 pixels it is 3 pixels wide.
        strokeWidth = size / 64f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = demon.color
    }
    // A radius of 0.44 of the size leaves a small margin, so round caps half a stroke wide stay
    // inside the square.
    Sigil(demon.id).draw(c, size / 2f, size / 2f, size * 0.44f, stroke)
    return bmp
}

fun openGame(context: Context) = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    PendingIntent.FLAG_IMMUTABLE
)
