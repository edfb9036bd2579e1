/*
 * Works in two passes. First, each key = value line is sorted into an interface or a peer bucket
 * under its lowercased key. Then every field is pulled out and checked with WireGuardKeys. All
 * checks run before anything is built, and the linked map keeps the errors in the order they were
 * found.
 */
package org.dalbelio.phonesentry.netcapture

/**
 * Parses a wg-quick style `.conf` into a [WireGuardConfig]: `[Interface]` PrivateKey, Address,
 * DNS and one `[Peer]` with PublicKey, PresharedKey, Endpoint, AllowedIPs, PersistentKeepalive.
 * Keys are case-insensitive, `#` starts a comment, other keys are ignored. Every bad or missing
 * field is reported by name, so the UI can show them all at once.
 */
object WireGuardConfigParser {

    sealed interface ParseResult {
        data class Ok(val config: WireGuardConfig) : ParseResult

        /** Field name (as written in the .conf) to what is wrong with it. */
        data class Invalid(val errors: Map<String, String>) : ParseResult
    }

    fun parse(text: String): ParseResult {
        val iface = mutableMapOf<String, MutableList<String>>()
        val peer = mutableMapOf<String, MutableList<String>>()
        val errors = linkedMapOf<String, String>()
        // Null until a known header is seen, and null again after an unknown one; key lines met
        // while it is null are dropped.
        var section: MutableMap<String, MutableList<String>>? = null
        // Every [Peer] header points at the same bucket, so a second peer's values would append to
        // the first's lists; counting the headers lets that case be refused.
        var peers = 0
        for (raw in text.lineSequence()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            when {
                line.equals("[Interface]", ignoreCase = true) -> section = iface
                line.equals("[Peer]", ignoreCase = true) -> { peers++; section = peer }
                line.startsWith("[") -> section = null
                else -> {
                    // A line with no '=' takes the "" fallback, so "foo" gives an empty key and a
                    // Syntax error. Only the last such line is kept, because each one reuses the
                    // same map key.
                    val key = line.substringBefore('=', "").trim().lowercase()
                    if (key.isEmpty()) errors["Syntax"] = "not a key = value line: $line"
                    else section?.getOrPut(key) { mutableListOf() }?.add(line.substringAfter('=').trim())
                }
            }
        }
        if (peers > 1) errors["Peer"] = "only one [Peer] is supported"

        // A key written twice keeps its last value.
        fun one(map: Map<String, List<String>>, key: String) = map[key.lowercase()]?.lastOrNull()
        fun list(map: Map<String, List<String>>, key: String) =
            map[key.lowercase()].orEmpty().flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

        val privateKey = one(iface, "PrivateKey")
        if (!WireGuardKeys.isValidKey(privateKey)) errors["PrivateKey"] = "missing or not a 32-byte base64 key"
        val addresses = list(iface, "Address")
        if (addresses.isEmpty()) errors["Address"] = "missing"
        val publicKey = one(peer, "PublicKey")
        if (!WireGuardKeys.isValidKey(publicKey)) errors["PublicKey"] = "missing or not a 32-byte base64 key"
        val psk = one(peer, "PresharedKey")
        if (psk != null && !WireGuardKeys.isValidKey(psk)) errors["PresharedKey"] = "not a 32-byte base64 key"

        val endpoint = one(peer, "Endpoint").orEmpty()
        // Splits at the last colon so IPv6 works: "[fd00::1]:51820" gives host fd00::1 and port
        // 51820. An endpoint with no colon gives "" and 0, and fails both checks.
        val host = endpoint.substringBeforeLast(':', "").removePrefix("[").removeSuffix("]")
        val port = endpoint.substringAfterLast(':', "").toIntOrNull() ?: 0
        if (!WireGuardKeys.isValidHost(host) || !WireGuardKeys.isValidPort(port)) {
            errors["Endpoint"] = "missing or not host:port"
        }
        val keepaliveText = one(peer, "PersistentKeepalive")
        // Absent or "off" means 0 and "25" gives 25. Text that is not a number becomes -1, so the
        // range check below reports it.
        val keepalive = if (keepaliveText == null || keepaliveText.equals("off", ignoreCase = true)) 0
            else keepaliveText.toIntOrNull() ?: -1
        if (keepalive !in 0..65535) errors["PersistentKeepalive"] = "not a number of seconds"
        // Past this point privateKey and publicKey both passed isValidKey, which is false for
        // null, so the !! below cannot throw.
        if (errors.isNotEmpty()) return ParseResult.Invalid(errors)

        // AllowedIPs and DNS are not checked; a peer with no AllowedIPs gets both default routes.
        val allowed = list(peer, "AllowedIPs")
        return ParseResult.Ok(
            WireGuardConfig(
                privateKeyB64 = privateKey!!.trim(),
                addresses = addresses,
                dns = list(iface, "DNS"),
                peerPublicKeyB64 = publicKey!!.trim(),
                presharedKeyB64 = psk,
                endpointHost = host,
                endpointPort = port,
                allowedIps = allowed.ifEmpty { listOf("0.0.0.0/0", "::/0") },
                persistentKeepalive = keepalive,
            ),
        )
    }
}
