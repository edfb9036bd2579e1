package org.dalbelio.phonesentry.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase

/**
 * Background check that runs every [INTERVAL_HOURS] hours, asks the
 * [UpdateChecker] for the latest update state, records the outcome, and posts
 * a notification when a newer build is available.
 *
 * This worker only posts a notification; it never installs anything itself.
 *
 * The scheduled job is a periodic, NETWORK-CONNECTED, idempotent
 * ([ExistingPeriodicWorkPolicy.KEEP]) unique work so re-scheduling or
 * repeat calls never stack duplicate jobs.
 */
class UpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val dao = PbwcDatabase.get(applicationContext).analyticsDao()
        // SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val analytics = AnalyticsRecorder(dao, scope)

        // Any throw from the check, including from installedVersionCode, becomes Failed, so it is
        // recorded as an error instead of failing the work.
        val outcome = try {
            UpdateChecker().check(installedVersionCode(applicationContext))
        } catch (t: Throwable) {
            Log.d(TAG, "worker check crashed: ${t.javaClass.simpleName}")
            UpdateCheckOutcome.Failed
        }

        when (outcome) {
            is UpdateCheckOutcome.UpdateAvailable -> {
                analytics.updateCheck(OUTCOME_UPDATE_AVAILABLE)
                UpdateNotifications.showUpdateAvailable(
                    applicationContext,
                    outcome.manifest.versionName,
                )
            }
            UpdateCheckOutcome.UpToDate -> analytics.updateCheck(OUTCOME_UP_TO_DATE)
            UpdateCheckOutcome.Offline -> analytics.updateCheck(OUTCOME_OFFLINE)
            UpdateCheckOutcome.Failed -> analytics.updateCheck(OUTCOME_ERROR)
        }
        // Always report success, whatever the outcome; the next periodic run
        // checks again.
        return Result.success()
    }

    companion object {
        /**
         * Renaming this leaves any job enqueued under the old name running beside the new one.
         */
        const val UNIQUE_WORK_NAME: String = "pbwc-periodic-update-check"

        private const val TAG = "UpdateWorker"

        private const val INTERVAL_HOURS = 6L

        /**
         * These strings are the recorded values; renaming one splits new records from older ones.
         */
        const val OUTCOME_UP_TO_DATE = "up_to_date"
        const val OUTCOME_UPDATE_AVAILABLE = "update_available"
        const val OUTCOME_OFFLINE = "offline"
        const val OUTCOME_ERROR = "error"

        /** The running build's versionCode, distinct from versionName. */
        fun installedVersionCode(context: Context): Int {
            // API 33 replaced the int-flags overload; 0 requests no extra fields.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // toInt keeps only the low 32 bits of longVersionCode, which hold versionCode;
            // VersionComparator compares Int values.
            return pInfo.longVersionCode.toInt()
        }

        /**
         * Enqueue the periodic check. Idempotent: [ExistingPeriodicWorkPolicy.KEEP]
         * leaves an already-enqueued identical unique job untouched, so calling
         * this repeatedly cannot stack duplicates.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // WorkManager enforces a 15-minute minimum period; six hours is well above it.
            val request = PeriodicWorkRequest.Builder(
                UpdateWorker::class.java,
                INTERVAL_HOURS,
                TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .build()
            // WorkManager.getInstance throws if WorkManager is not initialised; scheduling
            // failures are logged and not passed on to the caller.
            try {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            } catch (t: Throwable) {
                // Log the class name only.
                Log.d(TAG, "schedule failed: ${t.javaClass.simpleName}")
            }
        }
    }
}
