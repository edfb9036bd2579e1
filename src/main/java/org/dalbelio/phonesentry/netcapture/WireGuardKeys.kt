/*
 * Every key check and keyToHex go through the one private decode, so a key that passes isValidKey
 * always converts to hex.
 */
package org.dalbelio.phonesentry.netcapture

import java.util.Base64

/**
 * Syntax checks shared by the WireGuard and SSH configs, and the key conversion the UAPI needs.
 * A WireGuard key is 32 bytes, carried as standard base64.
 */
object WireGuardKeys {

    private const val KEY_BYTES = 32

    /**
     * Dot-separated labels of 1 to 63 letters, digits or inner hyphens, with an optional trailing
     * dot; an IPv4 literal passes as a run of digit labels.
     */
    private val HOSTNAME = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?$")
    /**
     * Checks only the allowed characters, not the shape of the address.
     */
    private val IPV6 = Regex("^[0-9A-Fa-f:.]+$")

    /** True if [b64] is base64 of exactly 32 bytes. */
    fun isValidKey(b64: String?): Boolean = decode(b64) != null

    /** A host name, an IPv4 literal, or an IPv6 literal (bare or in brackets). */
    fun isValidHost(host: String?): Boolean {
        val h = host?.trim().orEmpty()
        if (h.isEmpty() || h.length > 253) return false
        val bare = h.removePrefix("[").removeSuffix("]")
        // The brackets are stripped only for the IPv6 test, so a bracketed name fails HOSTNAME.
        return if (bare.contains(':')) IPV6.matches(bare) else HOSTNAME.matches(h)
    }

    fun isValidPort(port: Int): Boolean = port in 1..65535

    /** The UAPI's lowercase hex form of a base64 key, or null if it is not a valid key. */
    fun keyToHex(b64: String?): String? =
        decode(b64)?.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun decode(b64: String?): ByteArray? {
        val s = b64?.trim().orEmpty()
        if (s.isEmpty()) return null
        // A malformed string makes the decoder throw, and runCatching turns that into null.
        val bytes = runCatching { Base64.getDecoder().decode(s) }.getOrNull() ?: return null
        return bytes.takeIf { it.size == KEY_BYTES }
    }
}
