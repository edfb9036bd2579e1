package org.dalbelio.phonesentry.netcapture

/**
 * Pure handling of PEM-encoded SSH private keys: a structural plausibility check and a
 * coarse key-type classification.
 */
object SshKey {

    /**
     * The trailing space is part of the marker, so only '-----BEGIN <type>' matches.
     */
    private const val BEGIN = "-----BEGIN "
    private const val END = "-----END "

    /**
     * True iff [pem] plausibly contains a PEM private-key block (OpenSSH, RSA, EC, DSA, or
     * PKCS#8). A structural check only: it requires a BEGIN marker, an END marker, and
     * "PRIVATE KEY" both somewhere in the text and after the END marker. Rejects empty/blank input.
     */
    fun looksLikePrivateKey(pem: String?): Boolean {
        val text = pem?.trim().orEmpty()
        if (text.isEmpty()) return false
        val hasBegin = text.contains(BEGIN) && text.contains("PRIVATE KEY")
        // Only the text after the first END marker is checked; with no END marker it is empty and
        // the check fails.
        val endTag = if (text.contains(END)) text.substringAfter(END, "") else ""
        return hasBegin && endTag.contains("PRIVATE KEY")
    }

    /**
     * Coarse key-type label for a UI hint or diagnostic. Returns [Kind.UNKNOWN] when the
     * header is absent or unrecognised.
     */
    fun kind(pem: String?): Kind {
        val text = pem?.trim().orEmpty()
        if (!looksLikePrivateKey(text)) return Kind.UNKNOWN
        val afterBegin = text.substringAfter(BEGIN, "")
        // The token runs up to the next '-----', e.g. 'OPENSSH PRIVATE KEY' gives OPENSSH and
        // 'ENCRYPTED PRIVATE KEY' gives PKCS8.
        val typeToken = afterBegin.substringBefore("-----", "").uppercase()
        return when {
            typeToken.startsWith("OPENSSH") -> Kind.OPENSSH
            typeToken.startsWith("RSA") -> Kind.RSA
            typeToken.startsWith("EC") -> Kind.EC
            typeToken.startsWith("DSA") -> Kind.DSA
            // The prefix checks come first, since those tokens also contain PRIVATE KEY.
            typeToken.contains("PRIVATE KEY") -> Kind.PKCS8
            else -> Kind.UNKNOWN
        }
    }

    enum class Kind { OPENSSH, RSA, EC, DSA, PKCS8, UNKNOWN }
}
