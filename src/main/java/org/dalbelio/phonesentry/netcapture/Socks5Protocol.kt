package org.dalbelio.phonesentry.netcapture

/**
 * The slice of SOCKS5 (RFC 1928) that this app speaks.
 *
 *  - No authentication (RFC 1928 §3 "NO AUTHENTICATION REQUIRED").
 *  - TCP `CONNECT` and UDP `UDP ASSOCIATE` commands.
 *  - `ATYP` = IPv4, IPv6, or domain name — all three.
 *
 * Everything here is a pure function over byte arrays — no sockets, no state.
 */
object Socks5Protocol {
    const val VERSION = 0x05

    // Auth methods (RFC 1928 §3).
    const val NO_AUTH = 0x00
    const val NO_ACCEPTABLE = 0xFF

    // Commands (RFC 1928 §4).
    const val CMD_CONNECT = 0x01
    const val CMD_UDP_ASSOCIATE = 0x03

    // Reply codes (RFC 1928 §6).
    const val REP_SUCCESS = 0x00
    const val REP_GENERAL_FAILURE = 0x01
    const val REP_NOT_ALLOWED = 0x02
    const val REP_HOST_UNREACHABLE = 0x04
    const val REP_CONN_REFUSED = 0x05

    // Address types (RFC 1928 §4).
    const val ATYP_IPV4 = 0x01
    const val ATYP_DOMAIN = 0x03
    const val ATYP_IPV6 = 0x04

    enum class AddrKind { IPV4, IPV6, DOMAIN }

    /** A parsed SOCKS5 destination address — either a literal ([AddrKind.IPV4]/[AddrKind.IPV6]) or an
     *  unresolved hostname ([AddrKind.DOMAIN]). */
    data class Destination(val kind: AddrKind, val host: String, val port: Int)

    /**
     * Parses the client's method-selection message (RFC 1928 §3): `VER | NMETHODS | METHODS`.
     * @return the total number of bytes the greeting occupies, or -1 if the version is wrong or
     *   [len] does not yet cover the whole greeting.
     */
    fun parseGreeting(buf: ByteArray, len: Int): Int {
        if (len < 2) return -1
        if (buf[0].toU() != VERSION) return -1
        val nmethods = buf[1].toU()
        /**
         * The greeting is 2 + NMETHODS bytes, at most 257. A wrong version and a short read both
         * give -1.
         */
        return if (len < 2 + nmethods) -1 else 2 + nmethods
    }

    /** Whether [buf]'s methods list (as consumed by [parseGreeting]) offers [NO_AUTH]. */
    fun offersNoAuth(buf: ByteArray, greetingLen: Int): Boolean {
        if (greetingLen < 2) return false
        val nmethods = buf[1].toU()
        // Trusts greetingLen from parseGreeting: the loop reads all nmethods entries from buf
        // without checking them against greetingLen.
        for (i in 0 until nmethods) if (buf[2 + i].toU() == NO_AUTH) return true
        return false
    }

    /** The server's method-selection reply: [VER] [chosen method]. */
    fun methodReply(method: Int): ByteArray = byteArrayOf(VERSION.toByte(), method.toByte())

    /** A parsed `CONNECT` or `UDP ASSOCIATE` request (RFC 1928 §4). */
    data class Request(val command: Int, val destination: Destination, val headerLen: Int)

    /**
     * Parses the client's command request (RFC 1928 §4): `VER | CMD | RSV | ATYP | DST.ADDR | DST.PORT`.
     * @return the parsed [Request], or `null` if the message is malformed. [headerLen] is how many
     *   bytes the request header occupied in [buf].
     */
    fun parseRequest(buf: ByteArray, len: Int): Request? {
        // Also guarantees that bytes 0 to 3 exist before they are indexed.
        if (len < MIN_REQUEST_PUBLIC) return null
        if (buf[0].toU() != VERSION) return null
        val command = buf[1].toU()
        // buf[2] is RSV — ignored.
        val atypOffset = 3
        val (destination, afterAddr) = parseAddress(buf, atypOffset, len) ?: return null
        // headerLen is the offset just past DST.PORT, where any data after the request begins.
        return Request(command, destination, afterAddr)
    }

    /**
     * Parses `ATYP | DST.ADDR | DST.PORT` starting at [atypOffset]. Shared by [parseRequest] and
     * [parseUdp] — the layout is the same in both, only the surrounding bytes differ.
     * @return the destination and the offset just past the port, or `null` if malformed.
     */
    fun parseAddress(buf: ByteArray, atypOffset: Int, len: Int): Pair<Destination, Int>? {
        if (atypOffset >= len) return null
        val atyp = buf[atypOffset].toU()
        val i = atypOffset + 1
        // The third Triple element duplicates the offset inside the Pair and is discarded; only
        // kind and (host, offset past the address) are used.
        val (kind, hostOffset, _) = when (atyp) {
            ATYP_IPV4 -> {
                if (i + 4 > len) return null
                val octets = buf.copyOfRange(i, i + 4).map { it.toU().toString() }.joinToString(".")
                Triple(AddrKind.IPV4, Pair(octets, (i + 4)), i + 4)
            }
            ATYP_DOMAIN -> {
                if (i + 1 > len) return null
                val domainLen = buf[i].toU()
                // A zero length is accepted and yields an empty host string.
                if (i + 1 + domainLen > len) return null
                val domain = String(buf, i + 1, domainLen, Charsets.US_ASCII)
                Triple(AddrKind.DOMAIN, Pair(domain, i + 1 + domainLen), i + 1 + domainLen)
            }
            ATYP_IPV6 -> {
                if (i + 16 > len) return null
                val parts = (0 until 8).map { idx ->
                    ((buf[i + idx * 2].toU() shl 8) or buf[i + idx * 2 + 1].toU()).toString(16)
                }
                Triple(AddrKind.IPV6, Pair(parts.joinToString(":"), i + 16), i + 16)
            }
            else -> return null
        }
        val (host, afterHost) = hostOffset
        if (afterHost + 2 > len) return null
        // The port is big-endian: bytes 0x01 0xBB give 443.
        val port = (buf[afterHost].toU() shl 8) or buf[afterHost + 1].toU()
        return Destination(kind, host, port) to (afterHost + 2)
    }

    /** Builds a command reply (RFC 1928 §6): `VER | REP | RSV | ATYP | BND.ADDR | BND.PORT`. */
    fun reply(rep: Int, bindHost: String = "0.0.0.0", bindPort: Int = 0): ByteArray {
        val addrBytes = parseIpv4(bindHost) ?: intArrayOf(0, 0, 0, 0)
        return byteArrayOf(
            VERSION.toByte(),
            rep.toByte(),
            0x00, // RSV
            ATYP_IPV4.toByte(),
            addrBytes[0].toByte(), addrBytes[1].toByte(), addrBytes[2].toByte(), addrBytes[3].toByte(),
            ((bindPort ushr 8) and 0xFF).toByte(), (bindPort and 0xFF).toByte(),
        )
    }

    // --- UDP ASSOCIATE (RFC 1928 §7) ---

    /** A parsed SOCKS5 UDP datagram header (RFC 1928 §7): the real destination + the byte offset of
     *  the stripped-off payload within the original buffer. */
    data class UdpDatagram(val destination: Destination, val payloadOffset: Int, val payloadLength: Int)

    /**
     * Parses a UDP datagram header (RFC 1928 §7): `RSV(2) | FRAG(1) | ATYP | DST.ADDR | DST.PORT | DATA`.
     * `FRAG` fragmentation is not supported — a datagram with a nonzero FRAG byte returns `null`.
     */
    fun parseUdp(buf: ByteArray, len: Int): UdpDatagram? {
        /**
         * The 10-byte minimum also ensures buf[2] exists before FRAG is read.
         */
        if (len < UDP_HEADER_MIN) return null
        // buf[0..1] = RSV.
        if (buf[2].toU() != 0x00) return null // FRAG nonzero — unsupported.
        val (destination, afterAddr) = parseAddress(buf, 3, len) ?: return null
        /**
         * The payload runs to the end of len and may be empty when nothing follows the port.
         */
        return UdpDatagram(destination, afterAddr, len - afterAddr)
    }

    /**
     * Builds a UDP datagram reply (RFC 1928 §7) wrapping [payload] in the `RSV(2)+FRAG(1)+ATYP+
     * DST.ADDR+DST.PORT` header naming [dst]. [payloadLen] is how much of [payload] is actually filled.
     */
    fun buildUdpReply(dst: Destination, payload: ByteArray, payloadLen: Int): ByteArray {
        val addr = encodeAddress(dst)
        // The new array is zero-filled, so RSV and FRAG need no explicit writes. An IPv4
        // destination with 100 payload bytes gives 3 + 7 + 100 = 110 bytes.
        val out = ByteArray(3 + addr.size + payloadLen)
        // RSV(0,0) + FRAG(0)
        addr.copyInto(out, 3)
        payload.copyInto(out, 3 + addr.size, 0, payloadLen)
        return out
    }

    /** Encodes a [Destination] as `ATYP | DST.ADDR | DST.PORT`. Domains keep their string as-is. */
    fun encodeAddress(dst: Destination): ByteArray = when (dst.kind) {
        AddrKind.IPV4 -> {
            val octets = parseIpv4(dst.host) ?: intArrayOf(0, 0, 0, 0)
            byteArrayOf(
                ATYP_IPV4.toByte(),
                octets[0].toByte(), octets[1].toByte(), octets[2].toByte(), octets[3].toByte(),
                ((dst.port ushr 8) and 0xFF).toByte(), (dst.port and 0xFF).toByte(),
            )
        }
        AddrKind.DOMAIN -> {
            val nameBytes = dst.host.toByteArray(Charsets.US_ASCII)
            ByteArray(1 + 1 + nameBytes.size + 2).also { out ->
                out[0] = ATYP_DOMAIN.toByte()
                // The length must fit one byte, so only names of up to 255 bytes match what
                // parseAddress reads back.
                out[1] = nameBytes.size.toByte()
                nameBytes.copyInto(out, 2)
                out[2 + nameBytes.size] = ((dst.port ushr 8) and 0xFF).toByte()
                out[3 + nameBytes.size] = (dst.port and 0xFF).toByte()
            }
        }
        AddrKind.IPV6 -> {
            // The 16 address bytes come from the literal's eight hex groups, as parseAddress writes them.
            ByteArray(1 + 16 + 2).also {
                it[0] = ATYP_IPV6.toByte()
                dst.host.split(':').takeIf { g -> g.size == 8 }?.forEachIndexed { g, hex ->
                    val v = hex.toIntOrNull(16) ?: 0
                    it[1 + g * 2] = (v ushr 8).toByte(); it[2 + g * 2] = v.toByte()
                }
                it[it.size - 2] = ((dst.port ushr 8) and 0xFF).toByte()
                it[it.size - 1] = (dst.port and 0xFF).toByte()
            }
        }
    }

    /** Parses a dotted IPv4 literal into its four octets, or `null` if it isn't one. */
    fun parseIpv4(text: String): IntArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        return IntArray(4) { i ->
            val n = parts[i].toIntOrNull() ?: return null
            if (n !in 0..255) return null
            n
        }
    }

    private const val MIN_REQUEST_LEN = 10 // VER+CMD+RSV+ATYP(1)+IPv4(4)+PORT(2) — the shortest valid request
    private const val UDP_HEADER_MIN = 10  // RSV(2)+FRAG(1)+ATYP(1)+IPv4(4)+PORT(2) — the shortest valid datagram header
    const val MIN_REQUEST_PUBLIC = 5

    /**
     * Masks off sign extension so bytes read as 0..255; 0xFF gives 255, not -1.
     */
    private fun Byte.toU(): Int = toInt() and 0xFF
}
