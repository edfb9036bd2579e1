package org.dalbelio.phonesentry.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/**
 * Reads the SHA-256 of an APK's primary signing certificate, either for our own installed
 * package or for an APK archive on disk.
 */
class ApkSignatureReader(private val context: Context) {

    /** SHA-256 hex of OUR installed package's first signing cert. null on any read failure. */
    fun installedCertSha256(): String? {
        return try {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            // From API 33 the PackageInfoFlags overload is used; older releases only have the
            // int-flag overload.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(flags.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, flags)
            }
            // Only the first of the current content signers is hashed. Any other signers are
            // ignored.
            primarySignerSha256(info.signingInfo?.apkContentsSigners)
        } catch (t: Throwable) {
            Log.d(TAG, "installed cert read failed: ${t.javaClass.simpleName}")
            null
        }
    }

    /** SHA-256 hex of [apkPath]'s primary signing cert (read without installing). null on failure. */
    fun archiveCertSha256(apkPath: String): String? {
        return try {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Returns null when the file cannot be parsed as an APK, which yields a null hash.
                context.packageManager.getPackageArchiveInfo(
                    apkPath,
                    PackageManager.PackageInfoFlags.of(flags.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(apkPath, flags)
            }
            primarySignerSha256(info?.signingInfo?.apkContentsSigners)
        } catch (t: Throwable) {
            Log.d(TAG, "archive cert read failed: ${t.javaClass.simpleName}")
            null
        }
    }

    /**
     * Both public methods hash through here, so their results are comparable hex strings. A null
     * or empty signer array gives null.
     */
    private fun primarySignerSha256(signers: Array<Signature>?): String? {
        val cert = signers?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
        return HexDigest.toHex(digest)
    }

    private companion object {
        const val TAG = "ApkSignatureReader"
    }
}
