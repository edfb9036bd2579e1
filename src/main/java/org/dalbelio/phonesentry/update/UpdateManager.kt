/*
 * Runs an app self-update in stages: it checks for a newer release against the installed version
 * code, downloads the offered APK, checks it against the manifest hash and the signing
 * certificates, and hands the file to the installer. Each stage reports a string outcome to the
 * analytics recorder. The PreparedInstall passed to launchInstall is the one prepareInstall
 * returns in Ready. canInstall and unknownSourcesIntent let the caller check or request install
 * permission before launching.
 */
package org.dalbelio.phonesentry.update

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import org.dalbelio.phonesentry.data.AnalyticsRecorder

/**
 * Orchestrates update-check -> download -> verify -> install.
 *
 * Each step records its outcome through [AnalyticsRecorder]: the check result, the
 * download start/success/failure, the verification result and a launched install.
 */
class UpdateManager(
    private val context: Context,
    private val analytics: AnalyticsRecorder,
    private val checker: UpdateChecker = UpdateChecker(),
) {
    private val downloader = ApkDownloader(context)
    private val signatures = ApkSignatureReader(context)
    private val installer = ApkInstaller(context)

    suspend fun check(installedVersionCode: Int): UpdateCheckOutcome {
        val outcome = checker.check(installedVersionCode)
        // The when is used as a value, so it must map every outcome to an event constant.
        val event = when (outcome) {
            is UpdateCheckOutcome.UpdateAvailable -> UpdateWorker.OUTCOME_UPDATE_AVAILABLE
            UpdateCheckOutcome.UpToDate -> UpdateWorker.OUTCOME_UP_TO_DATE
            UpdateCheckOutcome.Offline -> UpdateWorker.OUTCOME_OFFLINE
            UpdateCheckOutcome.Failed -> UpdateWorker.OUTCOME_ERROR
        }
        analytics.updateCheck(event)
        return outcome
    }

    /**
     * Download the APK then verify it. Reports progress via [onProgress]. Never installs.
     * If verification rejects the download, the downloaded file is deleted.
     */
    suspend fun prepareInstall(
        manifest: UpdateManifest,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): PrepareResult {
        // Started is recorded before the download, so every attempt logs started followed by
        // either failed or succeeded.
        analytics.updateDownload(DOWNLOAD_STARTED)
        val dl = downloader.download(manifest.apkUrl, onProgress)
        // Any non-Success result stops here without verifying, and no file reaches the caller.
        if (dl !is ApkDownloader.Result.Success) {
            analytics.updateDownload(DOWNLOAD_FAILED)
            return PrepareResult.DownloadFailed
        }
        analytics.updateDownload(DOWNLOAD_SUCCEEDED)

        // The expected and actual hashes are passed along with the installed and downloaded
        // certificate hashes.
        val result = DownloadVerification.verify(
            expectedSha256 = manifest.sha256,
            actualSha256 = dl.sha256,
            installedCertSha256 = signatures.installedCertSha256(),
            downloadedCertSha256 = signatures.archiveCertSha256(dl.file.absolutePath),
        )
        return when (result) {
            DownloadVerification.Result.Verified -> {
                analytics.updateVerification(VERIFY_OK)
                PrepareResult.Ready(PreparedInstall(dl.file, manifest))
            }
            is DownloadVerification.Result.Rejected -> {
                // Any failure to delete is ignored, so the rejection is still reported.
                runCatching { dl.file.delete() }
                // The event is the reason's enum name in lowercase, so a reason named A_B is
                // recorded as a_b.
                analytics.updateVerification(result.reason.name.lowercase())
                Log.d(TAG, "verification rejected: ${result.reason}")
                PrepareResult.VerificationFailed(result.reason)
            }
        }
    }

    fun canInstall(): Boolean = installer.canRequestInstalls()

    fun unknownSourcesIntent(): Intent = installer.unknownSourcesSettingsIntent()

    fun launchInstall(prepared: PreparedInstall): Boolean {
        val launched = installer.install(prepared.file)
        // The event is recorded only when the installer reports a launch, and a false result
        // records nothing.
        if (launched) analytics.updateInstallLaunched()
        return launched
    }

    data class PreparedInstall(val file: File, val manifest: UpdateManifest)

    sealed interface PrepareResult {
        data class Ready(val prepared: PreparedInstall) : PrepareResult
        data object DownloadFailed : PrepareResult
        data class VerificationFailed(val reason: DownloadVerification.Reason) : PrepareResult
    }

    companion object {
        private const val TAG = "UpdateManager"
        const val DOWNLOAD_STARTED = "started"
        const val DOWNLOAD_SUCCEEDED = "succeeded"
        const val DOWNLOAD_FAILED = "failed"
        const val VERIFY_OK = "verified"
    }
}
