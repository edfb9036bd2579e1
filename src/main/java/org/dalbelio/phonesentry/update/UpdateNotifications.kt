package org.dalbelio.phonesentry.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Notification channel + builder for update-available alerts.
 */
object UpdateNotifications {

    private const val TAG = "UpdateNotifications"
    private const val CHANNEL_ID = "pbwc_updates"
    private const val CHANNEL_NAME = "App updates"
    /**
     * A single fixed ID, so a newer alert replaces the earlier one instead of stacking.
     */
    private const val NOTIFICATION_ID = 4201

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // Returns when the channel already exists, so later edits to its name or description never
        // reach devices that already created it.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Notifies when a newer version is available to install."
        }
        mgr.createNotificationChannel(channel)
    }

    /**
     * Posts a notification informing that an update is available.
     *
     * Tapping the notification opens the app's launch activity with the
     * OPEN_UPDATE extra set.
     *
     * All throwables are swallowed so a notification failure never crashes the app.
     */
    fun showUpdateAvailable(context: Context, versionName: String) {
        try {
            ensureChannel(context)
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    // An existing instance of the launch activity is brought forward and receives
                    // the intent through onNewIntent instead of a new copy starting.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra(UpdateConstants.EXTRA_OPEN_UPDATE, true)
                }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; Android 12 and later require a mutability flag.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent ?: Intent(),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available")
                .setContentText("Version $versionName is ready to install. Tap to review.")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // A missing NotificationManager skips posting without logging anything.
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            mgr.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            // A notification failure is non-fatal; only the exception type is logged.
            Log.d(TAG, "notify failed: ${t.javaClass.simpleName}")
        }
    }
}
