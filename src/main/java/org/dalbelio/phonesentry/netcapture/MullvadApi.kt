package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Pure contract layer for the Mullvad account API: request/response shapes,
 * JSON in/out, relay selection, and building the [WireGuardConfig] for the
 * chosen relay.
 *
 * No network and no `android.*` here; callers do the HTTP and feed the
 * response bodies in:
 *  - `POST` [TOKEN_URL] (JSON body [tokenRequestBody]) → [parseToken];
 *  - `GET` [RELAYS_URL] → [parseRelays] (+ [parseGatewayDns]);
 *  - `POST` [DEVICES_URL] with [deviceRequestBody] → [parseDevice];
 *  - [pickRelay] + [buildConfig] → the [WireGuardConfig].
 *
 * Unknown JSON keys are ignored, so added response fields don't break parsing.
 */
object MullvadApi {

    /** Token endpoint: POST account number → [TokenResponse]. */
    const val TOKEN_URL = "https://api.mullvad.net/auth/v1/token"

    /** Relay list: GET → [RelaysResponse]. */
    const val RELAYS_URL = "https://api.mullvad.net/app/v1/relays"

    /**
     * Device registration: POST with [deviceRequestBody] → [DeviceResponse]
     * (the assigned tunnel addresses).
     */
    const val DEVICES_URL = "https://api.mullvad.net/accounts/v1/devices"

    /** Default WireGuard endpoint port. */
    const val DEFAULT_PORT = 51820

    /**
     * isLenient also accepts relaxed JSON, such as unquoted string values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // --- Responses (mirror Mullvad's JSON; snake_case → SerialName) --------

    @Serializable
    data class TokenResponse(
        @SerialName("access_token") val accessToken: String = "",
        val expiry: String = "",
    )

    /**
     * Every field has a default, so missing keys decode rather than fail. A relay with no "active"
     * key counts as active.
     */
    @Serializable
    data class Relay(
        val hostname: String = "",
        val location: String = "",
        val active: Boolean = true,
        @SerialName("ipv4_addr_in") val ipv4AddrIn: String = "",
        @SerialName("ipv6_addr_in") val ipv6AddrIn: String = "",
        @SerialName("public_key") val publicKey: String = "",
    ) {
        /** Usable iff active, has a hostname and an IPv4 entry, and its key is valid. */
        fun usable(): Boolean =
            active && hostname.isNotBlank() && ipv4AddrIn.isNotBlank() &&
                WireGuardKeys.isValidKey(publicKey)
    }

    @Serializable
    data class Wireguard(
        val relays: List<Relay> = emptyList(),
        @SerialName("ipv4_gateway") val ipv4Gateway: String = "",
        @SerialName("ipv6_gateway") val ipv6Gateway: String = "",
    )

    /**
     * A body without a "wireguard" key decodes to an empty relay list, not an error.
     */
    @Serializable
    data class RelaysResponse(val wireguard: Wireguard = Wireguard())

    /** The tunnel addresses the device-registration response assigns us. */
    @Serializable
    data class DeviceResponse(
        val id: String = "",
        val name: String = "",
        val pubkey: String = "",
        @SerialName("ipv4_address") val ipv4Address: String = "",
        @SerialName("ipv6_address") val ipv6Address: String = "",
    ) {
        /** Usable iff we were assigned an IPv4 address. */
        fun usable(): Boolean = ipv4Address.isNotBlank()
    }

    /**
     * The property names here become the JSON keys of the request bodies.
     */
    @Serializable
    private data class DeviceRequest(val pubkey: String)

    @Serializable
    private data class TokenRequest(
        @SerialName("account_number") val accountNumber: String,
    )

    // --- Request bodies -----------------------------------------------------

    fun tokenRequestBody(accountNumber: String): String =
        json.encodeToString(TokenRequest(normalizeAccountNumber(accountNumber)))

    /** Body to register our X25519 public key as a device. */
    fun deviceRequestBody(publicKeyB64: String): String =
        json.encodeToString(DeviceRequest(publicKeyB64))

    // --- Parsing ------------------------------------------------------------

    /** The access token, or null if the body isn't a token response. */
    fun parseToken(body: String?): String? {
        if (body.isNullOrBlank()) return null
        /**
         * Decode errors are swallowed. A blank access_token is treated the same as no token.
         */
        return runCatching { json.decodeFromString<TokenResponse>(body) }
            .getOrNull()
            ?.accessToken?.takeIf { it.isNotBlank() }
    }

    /**
     * The relay list, filtered to usable relays. Empty (never throws) on an
     * empty/garbled body.
     */
    fun parseRelays(body: String?): List<Relay> {
        if (body.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<RelaysResponse>(body) }
            .getOrNull()
            ?.wireguard?.relays.orEmpty()
            .filter { it.usable() }
    }

    /** The tunnel DNS gateway reported by the relay-list response, or "". */
    fun parseGatewayDns(body: String?): String {
        if (body.isNullOrBlank()) return ""
        // The body is decoded again here, separately from parseRelays. A missing gateway gives "".
        return runCatching { json.decodeFromString<RelaysResponse>(body) }
            .getOrNull()
            ?.wireguard?.ipv4Gateway ?: ""
    }

    /**
     * The tunnel addresses, or null if the body has no usable IPv4 assignment.
     * Never throws: garbled/empty → null.
     */
    fun parseDevice(body: String?): DeviceResponse? {
        if (body.isNullOrBlank()) return null
        return runCatching { json.decodeFromString<DeviceResponse>(body) }
            .getOrNull()
            ?.takeIf { it.usable() }
    }

    /** Strips all whitespace from a pasted account number; null → "". */
    fun normalizeAccountNumber(raw: String?): String =
        raw.orEmpty().filterNot { it.isWhitespace() }

    /** Mullvad account numbers are 16 digits. */
    fun isValidAccountNumber(raw: String?): Boolean {
        val n = normalizeAccountNumber(raw)
        // For example, "1234 5678 9012 3456" normalizes to 16 digits and is valid. Letters or 15
        // digits are rejected.
        return n.length == 16 && n.all { it.isDigit() }
    }

    // --- Selection + config -------------------------------------------------

    /**
     * Pick a relay to exit through, or null if none is usable. Returns the
     * usable relay whose hostname matches [preferHostname] (ignoring case) if
     * there is one, else the first usable relay.
     */
    fun pickRelay(relays: List<Relay>, preferHostname: String? = null): Relay? {
        // The list is filtered again because callers may pass relays that did not come through
        // parseRelays.
        val usable = relays.filter { it.usable() }
        if (usable.isEmpty()) return null
        // A blank preference counts as none. If no usable relay has that hostname, the first
        // usable relay is chosen instead of returning null.
        preferHostname?.takeIf { it.isNotBlank() }
            ?.let { avoid -> usable.firstOrNull { it.hostname.equals(avoid, ignoreCase = true) } }
            ?.let { return it }
        return usable.first()
    }

    /**
     * Build the validated [WireGuardConfig] from [ourPrivateKeyB64], the
     * assigned tunnel addresses and the chosen [relay] (whose `publicKey` is
     * the peer key). Returns null if the relay is unusable, no address is
     * given, or the result would not validate.
     *
     * The tunnel routes all v4+v6 traffic (`0.0.0.0/0, ::/0`) and sets the
     * gateway DNS, so names resolve inside the tunnel.
     */
    fun buildConfig(
        relay: Relay,
        ourPrivateKeyB64: String,
        assignedIpv4Cidr: String,
        assignedIpv6Cidr: String = "",
        gatewayDns: String = "10.64.0.1",
        port: Int = DEFAULT_PORT,
    ): WireGuardConfig? {
        // The relay is checked here as well, since any Relay value can be passed in, not only one
        // from pickRelay.
        if (!relay.usable()) return null
        val addrs = buildList {
            if (assignedIpv4Cidr.isNotBlank()) add(assignedIpv4Cidr)
            if (assignedIpv6Cidr.isNotBlank()) add(assignedIpv6Cidr)
        }
        if (addrs.isEmpty()) return null
        // The keepalive interval is in seconds, per WireGuard.
        val cfg = WireGuardConfig(
            privateKeyB64 = ourPrivateKeyB64,
            addresses = addrs,
            dns = if (gatewayDns.isNotBlank()) listOf(gatewayDns) else emptyList(),
            peerPublicKeyB64 = relay.publicKey,
            endpointHost = relay.ipv4AddrIn,
            endpointPort = port,
            allowedIps = listOf("0.0.0.0/0", "::/0"),
            persistentKeepalive = 25,
        )
        // Validation failure yields null rather than an exception, matching the other
        // null-on-bad-input paths.
        return if (cfg.isValid) cfg else null
    }
}
