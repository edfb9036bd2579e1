package org.dalbelio.phonesentry.firewall

/**
 * Builds IP+L4 reply packets, addressed as if sent by the remote peer.
 *
 * Two uses:
 *  - [tcpRst]: craft a TCP RST for a denied connection.
 *  - [udpReply]: deliver a UDP reply, e.g. a DNS response.
 *
 * All checksums are computed.
 */
object PacketBuilder {

    /** Bare RST if the segment carries ACK; otherwise RST+ACK acknowledging the segment. */
    fun tcpRst(pkt: ParsedPacket): ByteArray? {
        // Returns null for UDP, so a caller cannot send a RST in reply to a UDP packet.
        if (!pkt.isTcp) return null
        // This follows the RFC 793 reset rule. If the segment carries ACK (0x10), the RST takes
        // seq = their ack, so the peer accepts it in its window.
        val (seq, ack, flags) = if (pkt.tcpFlags and 0x10 != 0) {
            // Peer is established-ish: RST with seq = their ack.
            Triple(pkt.tcpAck, 0L, 0x04)
        } else {
            // No ACK on their side: RST+ACK acknowledging their segment (SYN and FIN count as one each).
            val consumed = pkt.payloadLength +
                (if (pkt.tcpFlags and 0x02 != 0) 1 else 0) +
                (if (pkt.tcpFlags and 0x01 != 0) 1 else 0)
            // Example: a SYN with seq 1000 and no payload gives ack 1001 and flags RST|ACK (0x14).
            // The mask wraps seq 0xFFFFFFFF + 1 to 0.
            Triple(0L, (pkt.tcpSeq + consumed) and 0xFFFFFFFFL, 0x14)
        }
        // Reply path: dst->src swapped.
        val segment = ByteArray(20)
        putU16(segment, 0, pkt.dstPort)        // src port
        putU16(segment, 2, pkt.srcPort)        // dst port
        putU32(segment, 4, seq)
        putU32(segment, 8, ack)
        // The segment is exactly 20 bytes with no options, so the data offset must stay 5 to
        // match.
        segment[12] = (5 shl 4).toByte()       // data offset = 5 words
        segment[13] = flags.toByte()           // flags
        // window = 0 (bytes 14-15), urgent = 0 (16-17) — already zero.
        return assemble(pkt.dstIp, pkt.srcIp, PROTO_TCP, segment)
    }

    /** UDP reply carrying [l4Payload] (e.g. a DNS response), swapped src/dst. */
    fun udpReply(pkt: ParsedPacket, l4Payload: ByteArray): ByteArray? {
        if (!pkt.isUdp) return null
        // The UDP length field counts the 8-byte header; a 100-byte DNS answer gives 108.
        val segmentLen = 8 + l4Payload.size
        val udp = ByteArray(segmentLen)
        putU16(udp, 0, pkt.dstPort)
        putU16(udp, 2, pkt.srcPort)
        putU16(udp, 4, segmentLen)
        // checksum (bytes 6-7) zeroed; filled by assemble().
        l4Payload.copyInto(udp, 8)
        return assemble(pkt.dstIp, pkt.srcIp, PROTO_UDP, udp)
    }

    // --- IP assembly -----------------------------------------------------------------

    private fun assemble(src: IpAddr, dst: IpAddr, proto: Int, l4: ByteArray): ByteArray? = when {
        // Both addresses come from one parsed packet, so mixed families only happen with
        // hand-built input, and that input yields null.
        src is IpAddr.V4 && dst is IpAddr.V4 -> assembleV4(src, dst, proto, l4)
        src is IpAddr.V6 && dst is IpAddr.V6 -> assembleV6(src, dst, proto, l4)
        else -> null
    }

    private fun assembleV4(src: IpAddr.V4, dst: IpAddr.V4, proto: Int, l4: ByteArray): ByteArray {
        val hdrLen = 20
        val total = hdrLen + l4.size
        val pkt = ByteArray(total)
        pkt[0] = ((4 shl 4) or 5).toByte()        // ver + IHL
        // IPv4 total length includes the 20-byte header. putU16 keeps only the low 16 bits.
        putU16(pkt, 2, total)                     // total length
        // id (4-5) = 0; flags/frag (6-7) = 0 (DF not set; fine).
        pkt[8] = 64                               // TTL
        pkt[9] = proto.toByte()
        putU32(pkt, 12, src.bits.toLong() and 0xFFFFFFFFL)
        putU32(pkt, 16, dst.bits.toLong() and 0xFFFFFFFFL)
        // Bytes 10-11 are still zero here, and the sum covers only the 20 header bytes. It must
        // run before anything else is written into the header.
        putU16(pkt, 10, checksum(pkt, 0, hdrLen)) // header checksum

        // L4 checksum with IPv4 pseudo-header.
        val pseudo = pseudoV4(src, dst, proto, l4.size)
        // This relies on the L4 checksum field being zero in [l4]. Both callers leave it zero,
        // since the arrays are freshly allocated.
        val sum = checksumWithPrefix(pseudo, l4)
        l4.copyInto(pkt, hdrLen)
        // The checksum sits at byte 16 of a TCP header and byte 6 of a UDP header.
        val csumOffset = if (proto == PROTO_TCP) hdrLen + 16 else hdrLen + 6
        putU16(pkt, csumOffset, sum)
        return pkt
    }

    private fun assembleV6(src: IpAddr.V6, dst: IpAddr.V6, proto: Int, l4: ByteArray): ByteArray {
        val hdrLen = 40
        val pkt = ByteArray(hdrLen + l4.size)
        pkt[0] = (6 shl 4).toByte()               // version
        // Unlike IPv4 total length, the IPv6 payload length excludes the 40-byte fixed header.
        putU16(pkt, 4, l4.size)                   // payload length
        pkt[6] = proto.toByte()                   // next header
        pkt[7] = 64                               // hop limit
        putI64(pkt, 8, src.hi); putI64(pkt, 16, src.lo)
        putI64(pkt, 24, dst.hi); putI64(pkt, 32, dst.lo)

        val pseudo = pseudoV6(src, dst, proto, l4.size)
        val sum = checksumWithPrefix(pseudo, l4)
        l4.copyInto(pkt, hdrLen)
        val csumOffset = if (proto == PROTO_TCP) hdrLen + 16 else hdrLen + 6
        putU16(pkt, csumOffset, sum)
        return pkt
    }

    // --- checksums -------------------------------------------------------------------

    private fun pseudoV4(src: IpAddr.V4, dst: IpAddr.V4, proto: Int, l4Len: Int): ByteArray {
        val p = ByteArray(12)
        // IPv4 pseudo-header (12 bytes): source, destination, a zero byte, protocol, then the
        // 16-bit L4 length.
        putU32(p, 0, src.bits.toLong() and 0xFFFFFFFFL)
        putU32(p, 4, dst.bits.toLong() and 0xFFFFFFFFL)
        p[8] = 0
        p[9] = proto.toByte()
        putU16(p, 10, l4Len)
        return p
    }

    private fun pseudoV6(src: IpAddr.V6, dst: IpAddr.V6, proto: Int, l4Len: Int): ByteArray {
        // IPv6 pseudo-header (40 bytes): addresses, 32-bit L4 length, three zero bytes, then
        // next-header in the last byte.
        val p = ByteArray(40)
        putI64(p, 0, src.hi); putI64(p, 8, src.lo)
        putI64(p, 16, dst.hi); putI64(p, 24, dst.lo)
        putU32(p, 32, l4Len.toLong())
        p[39] = proto.toByte()
        return p
    }

    /** Internet checksum (RFC 1071) over [b] in [off, off+len). Assumes checksum field is already 0. */
    fun checksum(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = off
        val end = off + len
        while (i + 1 < end) {
            sum += (((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        // An odd trailing byte is summed as the high byte of a word padded with zero.
        if (i < end) sum += ((b[i].toInt() and 0xFF) shl 8).toLong()
        // This folds carries back into the low 16 bits until none remain; e.g. 0x1FFFE becomes
        // 0xFFFF.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /** Checksum over the pseudo-header [prefix] then the segment [body], without concatenating them. */
    private fun checksumWithPrefix(prefix: ByteArray, body: ByteArray): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < prefix.size) {
            sum += (((prefix[i].toInt() and 0xFF) shl 8) or (prefix[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        // Prefixes from this file are 12 or 40 bytes, so this branch never fires for them. Because
        // the prefix is even, summing it and then the body matches summing the concatenation.
        if (i < prefix.size) sum += ((prefix[i].toInt() and 0xFF) shl 8).toLong()
        i = 0
        while (i + 1 < body.size) {
            sum += (((body[i].toInt() and 0xFF) shl 8) or (body[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        if (i < body.size) sum += ((body[i].toInt() and 0xFF) shl 8).toLong()
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Big-endian; only the low 16 bits of [v] are written.
     */
    internal fun putU16(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v ushr 8) and 0xFF).toByte()
        b[off + 1] = (v and 0xFF).toByte()
    }

    internal fun putU32(b: ByteArray, off: Int, v: Long) {
        b[off] = ((v ushr 24) and 0xFF).toByte()
        b[off + 1] = ((v ushr 16) and 0xFF).toByte()
        b[off + 2] = ((v ushr 8) and 0xFF).toByte()
        b[off + 3] = (v and 0xFF).toByte()
    }

    internal fun putI64(b: ByteArray, off: Int, v: Long) {
        for (i in 0 until 8) b[off + i] = ((v ushr (56 - i * 8)) and 0xFF).toByte()
    }
}
