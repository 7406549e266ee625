package nl.zenrolor.voicepilot.voip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat

/**
 * Zeigt eingehende Anruf-Alerts als Benachrichtigung: eigener
 * NotificationChannel je Ton (ringtone/chime/vibrate/silent, Importance HIGH),
 * CATEGORY_CALL, FullScreenIntent nur bei display=full_screen und erlaubtem
 * Full-Screen-Intent, Sperrbildschirm-Inhalt ueber setPublicVersion,
 * Re-Delivery-Dedup ueber call_event_id (im Speicher, TTL 2 Minuten).
 */
internal object CallAlertHandler {
    /**
     * Age limit for remembered ids; after 120 000 ms the same id is accepted again.
     */
    private const val TTL_MS = 120_000L
    /**
     * Maps an event id to the time it was first seen; it is only read or changed inside the
     * synchronized firstTime.
     */
    private val seen = LinkedHashMap<String, Long>()
    /**
     * Accepts ids of 8 to 128 letters, digits, colons, underscores or hyphens; any other id makes
     * handle return without posting.
     */
    private val ID = Regex("^[A-Za-z0-9:_-]{8,128}$")

    fun isCallAlert(data: Map<String, String>) =
        data["type"] == "call_alert" && data["v"] == "1"

    @Synchronized
    fun firstTime(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // Pruning runs before the lookup, so an id first seen at t=0 and checked at t=120 001 is
        // removed and counts as new.
        seen.entries.removeAll { now - it.value > TTL_MS }
        if (seen.containsKey(id)) return false
        seen[id] = now
        return true
    }

    private fun safe(s: String?, max: Int) =
        (s ?: "").replace(Regex("[\\p{Cc}\\p{Cf}]"), "").take(max)

    fun handle(ctx: Context, data: Map<String, String>) {
        // A payload without an event id shows nothing.
        val id = data["call_event_id"] ?: return
        if (!ID.matches(id) || !firstTime(id)) return
        val sound = data["sound"] ?: "ringtone"
        val display = data["display"] ?: "heads_up"
        // Each sound value gets its own channel id because the sound branch below is applied only
        // when the channel is first created; an unknown value gets the ringtone setup under its
        // own id.
        val channelId = "zenrolor_call_alert_$sound"
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(channelId) == null) {
            @Suppress("DEPRECATION")
            val ch = NotificationChannel(
                channelId, "Inkomende zenroLor-oproep", NotificationManager.IMPORTANCE_HIGH,
            )
            when (sound) {
                "silent" -> { ch.setSound(null, null); ch.enableVibration(false) }
                "vibrate" -> { ch.setSound(null, null); ch.enableVibration(true) }
                "chime" ->
                    ch.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, null)
                else ->
                    ch.setSound(android.provider.Settings.System.DEFAULT_RINGTONE_URI, null)
            }
            ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            nm.createNotificationChannel(ch)
        }
        // The id's hash is both the request code and the notification id, so a later post with the
        // same hash replaces this one.
        val open = PendingIntent.getActivity(
            ctx, id.hashCode(),
            Intent(Intent.ACTION_VIEW, Uri.parse("zenrolor://incoming")).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The lockscreen title and body are cut to 80 and 200 characters, shorter than the full
        // content.
        val public = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(safe(data["lockscreen_title"], 80))
            .setContentText(safe(data["lockscreen_body"], 200))
            .build()
        val b = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(safe(data["content_title"], 120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(safe(data["content_body"], 400)))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(if (display == "notification") NotificationCompat.PRIORITY_DEFAULT
                         else NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setTimeoutAfter(60_000)
            .setAutoCancel(true)
            .setContentIntent(open)
        // The full-screen intent is added only when it is requested and allowed.
        if (display == "full_screen" && nm.canUseFullScreenIntent()) {
            b.setFullScreenIntent(open, true)
        }
        nm.notify(id.hashCode(), b.build())
    }

    /** Intent zu den Benachrichtigungseinstellungen der App. */
    fun notificationSettingsIntent(ctx: Context) =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
}
