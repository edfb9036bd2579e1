package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/**
 * Structured WireGuard (wg-quick style) configuration.
 *
 * All key fields are carried as base64 internally. [toUapiConfig] converts them
 * to the hex representation used by the UAPI configuration.
 */
@Serializable
data class WireGuardConfig(
    val privateKeyB64: String,
    val addresses: List<String>,
    val dns: List<String>,
    val peerPublicKeyB64: String,
    val presharedKeyB64: String? = null,
    val endpointHost: String,
    val endpointPort: Int,
    val allowedIps: List<String> = listOf("0.0.0.0/0", "::/0"),
    val persistentKeepalive: Int = 0,
) {
    val isValid: Boolean
        get() = WireGuardKeys.isValidKey(privateKeyB64) &&
            WireGuardKeys.isValidKey(peerPublicKeyB64) &&
            (presharedKeyB64 == null || WireGuardKeys.isValidKey(presharedKeyB64)) &&
            addresses.isNotEmpty() && addresses.all { it.isNotBlank() } &&
            WireGuardKeys.isValidHost(endpointHost) &&
            WireGuardKeys.isValidPort(endpointPort)

    /** Local addresses, comma-separated. */
    fun localAddressesCsv(): String = addresses.joinToString(",")

    /** DNS servers, comma-separated. */
    fun dnsCsv(): String = dns.joinToString(",")

    /**
     * Cross-platform UAPI configuration string, or null if the configuration is
     * invalid or any key fails to decode.
     */
    fun toUapiConfig(): String? {
        if (!isValid) return null
        val privHex = WireGuardKeys.keyToHex(privateKeyB64) ?: return null
        val pubHex = WireGuardKeys.keyToHex(peerPublicKeyB64) ?: return null
        // The return inside let exits toUapiConfig itself, so a preshared key that is present but
        // fails to decode yields null rather than being dropped.
        val pskHex = presharedKeyB64?.let { WireGuardKeys.keyToHex(it) ?: return null }
        return buildString {
            append("private_key=").append(privHex).append('\n')
            append("public_key=").append(pubHex).append('\n')
            if (pskHex != null) append("preshared_key=").append(pskHex).append('\n')
            append("endpoint=").append(endpointForUapi()).append('\n')
            // Each allowed IP gets its own line, with surrounding whitespace trimmed.
            allowedIps.forEach { append("allowed_ip=").append(it.trim()).append('\n') }
            // A zero or negative interval omits the line entirely.
            if (persistentKeepalive > 0) {
                append("persistent_keepalive_interval=").append(persistentKeepalive).append('\n')
            }
        }
    }

    /** Host and port; IPv6 literals are wrapped in brackets. */
    private fun endpointForUapi(): String {
        val host = endpointHost.trim()
        // Any colon marks an IPv6 literal, which needs brackets so the port separator stays
        // unambiguous. For example, "::1" with port 51820 becomes "[::1]:51820". Hosts already
        // starting with "[" are left as given.
        val wrapped = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "$wrapped:$endpointPort"
    }
}
