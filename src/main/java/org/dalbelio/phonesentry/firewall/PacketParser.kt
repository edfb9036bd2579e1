/*
 * Decodes a raw IP packet that starts at buf[off] with no link-layer header. parse reads the
 * version nibble and hands off to parseV4 or parseV6, which check the header and length fields and
 * read the addresses. Both then pass the IP header length and total length to parseL4, which
 * checks the TCP or UDP header and builds a ParsedPacket. The ParsedPacket holds absolute offsets
 * into buf rather than copied bytes. Any failed check returns null, and the caller must ensure off
 * + len does not exceed buf.size.
 */
package org.dalbelio.phonesentry.firewall

/**
 * Parser for raw IP packets that start directly with the IP header (no Ethernet
 * header). Operates on a buffer at an offset/length. Stateless.
 */
object PacketParser {

    private const val MIN_IPV4_HEADER = 20
    private const val IPV6_HEADER = 40
    private const val MIN_TCP_HEADER = 20
    private const val UDP_HEADER = 8

    /**
     * Parse the packet occupying buf[off, off+len). Returns null for anything we
     * don't understand or that is truncated.
     */
    fun parse(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): ParsedPacket? {
        if (len < 1) return null
        // The version is the high nibble of the first byte, so 0x45 gives 4 and 0x60 gives 6.
        val version = (buf[off].toInt() and 0xF0) ushr 4
        return when (version) {
            4 -> parseV4(buf, off, len)
            6 -> parseV6(buf, off, len)
            else -> null
        }
    }

    private fun parseV4(buf: ByteArray, off: Int, len: Int): ParsedPacket? {
        if (len < MIN_IPV4_HEADER) return null
        // IHL is the low nibble counted in 32-bit words, so 0x45 gives 20 bytes and 0x4F gives 60
        // bytes with options.
        val ihl = (buf[off].toInt() and 0x0F) * 4
        if (ihl < MIN_IPV4_HEADER || ihl > len) return null
        val totalLen = u16(buf, off + 2)
        // Using totalLen instead of len drops trailing padding: with len 60 and totalLen 40, only
        // 40 bytes are parsed.
        if (totalLen < ihl || totalLen > len) return null
        // Non-first fragments (non-zero fragment offset): we can't reassemble.
        val fragField = u16(buf, off + 6)
        // Only the 13-bit fragment offset is tested, so a first fragment with the more-fragments
        // flag set is still parsed.
        if (fragField and 0x1FFF != 0) return null
        val proto = buf[off + 9].toInt() and 0xFF
        val src = IpAddr.V4(i32(buf, off + 12))
        val dst = IpAddr.V4(i32(buf, off + 16))
        return parseL4(buf, off, ihl, totalLen, proto, src, dst)
    }

    private fun parseV6(buf: ByteArray, off: Int, len: Int): ParsedPacket? {
        if (len < IPV6_HEADER) return null
        val payloadLen = u16(buf, off + 4)
        // The IPv6 payload length excludes the fixed 40-byte header, so the header is added back
        // to get the bytes used in the buffer.
        val totalLen = IPV6_HEADER + payloadLen
        if (totalLen > len) return null
        val nextHeader = buf[off + 6].toInt() and 0xFF
        // Extension headers unsupported: only a plain TCP/UDP next-header is accepted.
        if (nextHeader != PROTO_TCP && nextHeader != PROTO_UDP) return null
        val src = IpAddr.V6(i64(buf, off + 8), i64(buf, off + 16))
        val dst = IpAddr.V6(i64(buf, off + 24), i64(buf, off + 32))
        return parseL4(buf, off, IPV6_HEADER, totalLen, nextHeader, src, dst)
    }

    private fun parseL4(
        buf: ByteArray,
        ipOff: Int,
        ipHeaderLen: Int,
        ipTotalLen: Int,
        proto: Int,
        srcIp: IpAddr,
        dstIp: IpAddr,
    ): ParsedPacket? {
        val l4Off = ipOff + ipHeaderLen
        // The L4 length comes from the IP length fields, not from len, so padding after the packet
        // is never counted as payload.
        val l4Len = ipTotalLen - ipHeaderLen
        return when (proto) {
            PROTO_TCP -> {
                if (l4Len < MIN_TCP_HEADER) return null
                val srcPort = u16(buf, l4Off)
                val dstPort = u16(buf, l4Off + 2)
                val seq = u32(buf, l4Off + 4)
                val ack = u32(buf, l4Off + 8)
                // The TCP data offset is the high nibble in 32-bit words, so 0x50 gives 20 and
                // 0xF0 gives 60.
                val dataOffset = ((buf[l4Off + 12].toInt() and 0xF0) ushr 4) * 4
                // Rejects a data offset that would place the payload start past the end of the
                // IP-declared segment.
                if (dataOffset < MIN_TCP_HEADER || dataOffset > l4Len) return null
                val flags = buf[l4Off + 13].toInt() and 0xFF
                ParsedPacket(
                    ipVersion = if (srcIp is IpAddr.V4) 4 else 6,
                    proto = PROTO_TCP,
                    srcIp = srcIp, dstIp = dstIp,
                    srcPort = srcPort, dstPort = dstPort,
                    ipHeaderOffset = ipOff, ipHeaderLength = ipHeaderLen,
                    l4Offset = l4Off, l4HeaderLength = dataOffset,
                    payloadOffset = l4Off + dataOffset,
                    payloadLength = l4Len - dataOffset,
                    tcpFlags = flags, tcpSeq = seq, tcpAck = ack,
                )
            }
            PROTO_UDP -> {
                if (l4Len < UDP_HEADER) return null
                val srcPort = u16(buf, l4Off)
                val dstPort = u16(buf, l4Off + 2)
                val udpLen = u16(buf, l4Off + 4) // payload + 8
                // A UDP length field below 8 would give a negative payload length, so it is raised
                // to 0.
                val payloadLength = (udpLen - UDP_HEADER).coerceAtLeast(0)
                // The payload length is also capped at l4Len - 8: with udpLen 100 and l4Len 50,
                // payloadLength becomes 42.
                ParsedPacket(
                    ipVersion = if (srcIp is IpAddr.V4) 4 else 6,
                    proto = PROTO_UDP,
                    srcIp = srcIp, dstIp = dstIp,
                    srcPort = srcPort, dstPort = dstPort,
                    ipHeaderOffset = ipOff, ipHeaderLength = ipHeaderLen,
                    l4Offset = l4Off, l4HeaderLength = UDP_HEADER,
                    payloadOffset = l4Off + UDP_HEADER,
                    payloadLength = payloadLength.coerceAtMost(l4Len - UDP_HEADER),
                    tcpFlags = 0, tcpSeq = 0, tcpAck = 0,
                )
            }
            else -> null // ICMP and everything else
        }
    }

    // --- byte helpers (big-endian) ----------------------------------------------------

    internal fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    internal fun i32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or
        ((b[off + 1].toInt() and 0xFF) shl 16) or
        ((b[off + 2].toInt() and 0xFF) shl 8) or
        (b[off + 3].toInt() and 0xFF)

    /**
     * Masking keeps the value unsigned, so 0xFFFFFFFF reads as 4294967295, not -1.
     */
    internal fun u32(b: ByteArray, off: Int): Long = i32(b, off).toLong() and 0xFFFFFFFFL

    internal fun i64(b: ByteArray, off: Int): Long {
        var v = 0L
        // Each byte is masked with 0xFF before shifting in, so a byte such as 0x80 adds 128 and is
        // not sign-extended.
        for (i in 0 until 8) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        return v
    }
}
