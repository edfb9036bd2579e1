package org.dalbelio.phonesentry.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the PackageInstaller session status broadcast for a self-install. Success and other
 * statuses are logged; a pending-user-action status launches the installer's confirmation UI.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra falls back to STATUS_FAILURE, so it is logged by the else branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS ->
                Log.d(TAG, "install session succeeded")

            // The installer asks for confirmation; launch its UI so the user can approve.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    // Required because a receiver's context is not an Activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A launch failure is only logged and nothing retries it.
                    try {
                        context.startActivity(confirm)
                    } catch (_: Throwable) {
                        Log.d(TAG, "could not launch installer confirm UI")
                    }
                }
            }

            else ->
                Log.d(TAG, "install session status=$status msg=" +
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }

    companion object {
        private const val TAG = "InstallResultReceiver"

        /** Action string our PendingIntent identifies. */
        const val ACTION_INSTALL_STATUS =
            "org.dalbelio.phonesentry.update.INSTALL_STATUS"

        /**
         * Build the PendingIntent the updater hands to [PackageInstaller.Session.commit], pinned
         * to our package and to this receiver's class. [PendingIntent.FLAG_MUTABLE] lets the
         * PackageInstaller service attach the install status into the Intent's extras.
         */
        fun statusPendingIntent(context: Context): PendingIntent {
            // setClass makes the intent explicit, so only this receiver gets the status.
            val intent = Intent(ACTION_INSTALL_STATUS)
                .setPackage(context.packageName)
                .setClass(context, InstallResultReceiver::class.java)
            // The fixed request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
            // PendingIntent and refresh its extras.
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }
    }
}
