package org.dalbelio.phonesentry.netcapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Notification helper for the "firewall is running" foreground
 * service. One channel, one persistent notification — its only job
 * is to make the firewall visible and give a one-tap stop affordance.
 */
object FirewallNotifications {

    /** Stable id for the firewall foreground-service notification. */
    const val NOTIFICATION_ID = 4201

    const val CHANNEL_ID = "firewall"

    /** Create the (low-importance) channel on first use. Idempotent. */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Firewall",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows while the Phone Sentry firewall is active."
            setShowBadge(false)
        }
        mgr.createNotificationChannel(channel)
    }

    /** Build the ongoing "firewall active" notification with a Stop action. */
    fun buildOngoing(context: Context): Notification {
        val stopIntent = PendingIntent.getService(
            context,
            1,
            SentryVpnService.stopIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val openIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openPi = openIntent?.let {
            PendingIntent.getActivity(
                context,
                2,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("Firewall active")
            .setContentText("Filtering network traffic. Tap Stop to turn it off.")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openPi)
            .addAction(
                Notification.Action.Builder(null, "Stop firewall", stopIntent).build()
            )
            .build()
    }
}
