/*
 * Downloads a release APK over HTTPS into an app-specific "updates" folder, hashing the bytes as
 * they are written. download runs on the IO dispatcher, checks the URL against the allowlist,
 * clears any earlier file, then hands off to streamTo, which writes, digests and reports progress
 * for each chunk in one loop. Any null result or thrown error deletes the partial file and yields
 * Failed, so only a complete, under-cap file comes back as Success. Every call uses the same fixed
 * file name, so a new download replaces the last one.
 */
package org.dalbelio.phonesentry.update

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Streams the release APK to app-private external storage and returns its SHA-256.
 *
 * Only URLs accepted by [HttpsUrl.isAllowedDistribUrl] are fetched. Plain HTTP is rejected and
 * redirects are not followed, but TLS is NOT pinned. The bytes are hashed so the install path has
 * a stable identity for the downloaded file.
 */
class ApkDownloader(
    private val context: Context,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {

    sealed interface Result {
        data class Success(val file: File, val sha256: String) : Result
        data object Failed : Result
    }

    suspend fun download(url: String, onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> }): Result =
        withContext(Dispatchers.IO) {
            if (!HttpsUrl.isAllowedDistribUrl(url)) {
                Log.d(TAG, "download url rejected by allowlist")
                return@withContext Result.Failed
            }
            val dest = File(downloadDir(), APK_FILE_NAME)
            // Clears the previous download so a stale APK does not remain under the fixed name if
            // this attempt fails early.
            dest.delete()
            try {
                val sha256 = streamTo(url, dest, onProgress)
                if (sha256 == null) {
                    dest.delete()
                    Result.Failed
                } else {
                    Result.Success(dest, sha256)
                }
            } catch (t: Throwable) {
                Log.d(TAG, "download failed: ${t.javaClass.simpleName}")
                dest.delete()
                Result.Failed
            }
        }

    /** Returns the SHA-256 hex of the streamed bytes, or null on a non-HTTPS / non-200 / over-cap download. */
    private suspend fun streamTo(
        urlString: String,
        dest: File,
        onProgress: (Long, Long) -> Unit,
    ): String? {
        // An http URL gives a connection that is not HttpsURLConnection, so the cast yields null
        // and nothing is requested.
        val conn = URL(urlString).openConnection() as? HttpsURLConnection ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.requestMethod = "GET"
        // With redirects off, any 3xx response fails the 200 check below and returns null.
        conn.instanceFollowRedirects = false
        return try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // A missing or zero Content-Length becomes -1, which onProgress receives as the total;
            // the cap is then enforced only by the running count.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
            if (total > 0 && total > maxBytes) return null
            var written = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(BUF_SIZE)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buf)
                        if (read == -1) break
                        written += read
                        // Checked before writing, so with the 200 MB cap a body one byte over
                        // stops with that last chunk unwritten, and download deletes the file.
                        if (written > maxBytes) return null
                        output.write(buf, 0, read)
                        digest.update(buf, 0, read)
                        onProgress(written, total)
                    }
                }
            }
            // Runs after both streams close, so the hash covers exactly the bytes written to disk.
            HexDigest.toHex(digest.digest())
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadDir(): File {
        val base = context.getExternalFilesDir(SUBDIR) ?: File(context.filesDir, SUBDIR)
        base.mkdirs()
        return base
    }

    companion object {
        const val APK_FILE_NAME = "phonebloatwarecleaner-update.apk"
        private const val SUBDIR = "updates"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val BUF_SIZE = 64 * 1024
        // 200 MB cap on the downloaded size.
        private const val DEFAULT_MAX_BYTES: Long = 200 * 1024 * 1024
        private const val TAG = "ApkDownloader"
    }
}
