/*
 * Checks a remote JSON manifest against the installed version code and maps the result to an
 * UpdateCheckOutcome. check switches to the IO dispatcher and rejects the manifest URL unless
 * HttpsUrl allows it. It then fetches the body, parses it with ManifestParser and lets
 * VersionComparator decide. fetch and readBoundedBytes return null instead of throwing for a
 * non-HTTPS connection, a non-200 status or an oversized body, and check reports that null as
 * Failed.
 */
package org.dalbelio.phonesentry.update

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateChecker(
    private val manifestUrl: String = UpdateConstants.MANIFEST_URL,
    private val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
) {

    suspend fun check(installedVersionCode: Int): UpdateCheckOutcome = withContext(Dispatchers.IO) {
        if (!HttpsUrl.isAllowedDistribUrl(manifestUrl)) {
            Log.d(TAG, "manifest url rejected by allowlist")
            return@withContext UpdateCheckOutcome.Failed
        }
        // A thrown error is reported as Offline; a null body (non-HTTPS connection, non-200
        // status, oversized body) comes from a reached server and is reported as Failed.
        val body = runCatching { fetch(manifestUrl) }.getOrElse {
            Log.d(TAG, "manifest fetch failed: ${it::class.java.simpleName}")
            return@withContext UpdateCheckOutcome.Offline
        } ?: return@withContext UpdateCheckOutcome.Failed

        when (val parsed = ManifestParser.parse(body)) {
            is ManifestResult.Malformed -> {
                Log.d(TAG, "manifest malformed: ${parsed.reason}")
                UpdateCheckOutcome.Failed
            }
            is ManifestResult.Valid -> when (val decision = VersionComparator.decide(installedVersionCode, parsed.manifest)) {
                is UpdateDecision.UpdateAvailable -> UpdateCheckOutcome.UpdateAvailable(decision.manifest)
                UpdateDecision.UpToDate -> UpdateCheckOutcome.UpToDate
            }
        }
    }

    private fun fetch(url: String): String? {
        val connection = URL(url).openConnection()
        // A URL whose scheme is not https gives a non-HTTPS connection, so this returns null and
        // check reports Failed.
        val https = (connection as? HttpsURLConnection) ?: return null
        https.connectTimeout = connectTimeoutMs
        https.readTimeout = readTimeoutMs
        https.requestMethod = "GET"
        // With redirects off, a 3xx reply fails the 200 check below instead of leading to another
        // host.
        https.instanceFollowRedirects = false
        https.setRequestProperty("Accept", "application/json")
        return try {
            // Reading responseCode performs the request, and an I/O error thrown here reaches
            // runCatching in check and becomes Offline.
            if (https.responseCode != HttpURLConnection.HTTP_OK) return null
            https.inputStream.use { stream -> stream.readBoundedBytes(UpdateConstants.MAX_MANIFEST_BYTES)?.let { String(it, Charsets.UTF_8) } }
        } finally {
            // Runs on every path, including the early null return and thrown errors.
            https.disconnect()
        }
    }

    private companion object {
        const val TAG = "UpdateChecker"
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
        const val DEFAULT_READ_TIMEOUT_MS = 15_000
    }
}

/** Reads at most [cap] bytes; returns null if the stream exceeds the cap. */
private fun InputStream.readBoundedBytes(cap: Int): ByteArray? {
    val buffer = ByteArray(8_192)
    val output = ByteArrayOutputStream()
    var total = 0
    while (true) {
        val read = this.read(buffer)
        if (read == -1) break
        total += read
        // Checked before writing, so output never holds more than cap bytes: with cap 65536, a
        // 65536-byte body is kept but one of 65537 bytes returns null.
        if (total > cap) return null
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
