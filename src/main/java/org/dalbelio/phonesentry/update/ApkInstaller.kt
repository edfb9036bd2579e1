package org.dalbelio.phonesentry.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * Installs a downloaded APK via `PackageInstaller`, falling back to an `ACTION_VIEW` install intent.
 */
class ApkInstaller(private val context: Context) {

    /** True if this app may launch an APK install (the unknown-sources permission is granted). */
    fun canRequestInstalls(): Boolean =
        runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /**
     * Settings intent that lets the user grant "install unknown apps" to this app
     * ([Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES]).
     */
    fun unknownSourcesSettingsIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /**
     * Commit an install session for [apkFile]. If the session path throws, falls back to an
     * `ACTION_VIEW` install intent via [installViaView]. Returns false for a missing or empty
     * file, or when both paths fail.
     */
    fun install(apkFile: File): Boolean {
        // A missing or zero-length file is refused before any install session is created.
        if (!apkFile.exists() || apkFile.length() <= 0L) return false
        return try {
            installViaSession(apkFile)
        } catch (t: Throwable) {
            Log.d(TAG, "session install failed: ${t.javaClass.simpleName}; trying view fallback")
            try {
                installViaView(apkFile)
            } catch (e: Throwable) {
                // Both paths failed; the error is dropped and only false is reported.
                false
            }
        }
    }

    private fun installViaSession(apkFile: File): Boolean {
        val pm = context.packageManager
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apkFile.inputStream().use { input ->
                    session.openWrite(APK_ENTRY, 0, apkFile.length()).use { out ->
                        input.copyTo(out)
                        // Flushes the written bytes to disk before commit reads the session.
                        session.fsync(out)
                    }
                }
                // commit is asynchronous. The outcome arrives later through the pending intent, so
                // true below means only that the session was committed.
                session.commit(InstallResultReceiver.statusPendingIntent(context).intentSender)
            }
        } catch (t: Throwable) {
            // A failed session is abandoned, so its staged data does not stay behind the fallback.
            runCatching { installer.abandonSession(sessionId) }
            throw t
        }
        return true
    }

    private fun installViaView(apkFile: File): Boolean {
        val authority = "${context.packageName}.update.fileprovider"
        // getUriForFile throws if the authority or file location does not match a configured
        // FileProvider. install catches that and returns false.
        val uri = FileProvider.getUriForFile(context, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the package installer read the content URI without file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Required when starting an activity from a context that may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return true
    }

    private companion object {
        const val APK_ENTRY = "pbwc-update"
        const val TAG = "ApkInstaller"
    }
}
