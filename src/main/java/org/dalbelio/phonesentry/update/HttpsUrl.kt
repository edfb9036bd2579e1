package org.dalbelio.phonesentry.update

import java.net.URI

/**
 * HTTPS-only URL validation for the APK download URL: plaintext and other schemes are rejected,
 * and the host is pinned so a tampered manifest cannot redirect the download elsewhere.
 * Pure string parsing, no android.*.
 */
object HttpsUrl {

    /** True iff [url] is a well-formed URL on the pinned HTTPS host suitable for an APK download. */
    fun isAllowedDistribUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // URI throws on malformed syntax, and that maps to false.
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        if (!"https".equals(u.scheme, ignoreCase = true)) return false
        if (u.userInfo != null) return false // no embedded credentials
        // host is null when URI cannot parse a server authority.
        val host = u.host ?: return false
        if (!host.equals(UpdateConstants.DISTRIB_HOST, ignoreCase = true)) return false
        val port = u.port
        // -1 means no explicit port. Only the default port or an explicit 443 passes.
        return port == -1 || port == 443
    }
}
