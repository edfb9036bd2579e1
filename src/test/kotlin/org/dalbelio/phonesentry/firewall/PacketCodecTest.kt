/*
 * Tests the firewall's packet code on hand-built bytes. PacketBuilder replies for UDP and TCP are
 * parsed back by PacketParser and checked for swapped endpoints and valid checksums in IPv4 and
 * IPv6. DnsMessage is then fed a minimal DNS query, and TlsSni a minimal TLS ClientHello. The
 * helpers fill in only the fields each reader looks at.
 */
package org.dalbelio.phonesentry.firewall

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PacketCodecTest {
    /**
     * Replies are built from the app's flow from port 40000 to port 53; the offset and length
     * fields are left at 0.
     */
    private fun flow(proto: Int, src: IpAddr, dst: IpAddr, flags: Int = 0, seq: Long = 0, ack: Long = 0) =
        ParsedPacket(
            ipVersion = if (src is IpAddr.V4) 4 else 6, proto = proto, srcIp = src, dstIp = dst,
            srcPort = 40000, dstPort = 53, ipHeaderOffset = 0, ipHeaderLength = 0, l4Offset = 0,
            l4HeaderLength = 0, payloadOffset = 0, payloadLength = 0, tcpFlags = flags, tcpSeq = seq, tcpAck = ack,
        )

    /** Sums the pseudo-header, the L4 segment and its stored checksum: 0 when the checksum is right. */
    private fun l4Residue(pkt: ByteArray, p: ParsedPacket): Int {
        // Builds the standard pseudo-header. For IPv4 that is the addresses at bytes 12 to 20 plus
        // a zero byte, the protocol and a 16-bit length. For IPv6 it is the addresses at bytes 8
        // to 40, a 32-bit length and the next-header byte.
        val len = pkt.size - p.ipHeaderLength
        val pseudo = if (p.ipVersion == 4) {
            pkt.copyOfRange(12, 20) + byteArrayOf(0, p.proto.toByte(), (len shr 8).toByte(), len.toByte())
        } else {
            pkt.copyOfRange(8, 40) + byteArrayOf(0, 0, (len shr 8).toByte(), len.toByte(), 0, 0, 0, p.proto.toByte())
        }
        val all = pseudo + pkt.copyOfRange(p.l4Offset, pkt.size)
        return PacketBuilder.checksum(all, 0, all.size)
    }

    @Test
    fun repliesRoundTripThroughTheParserWithValidChecksumsForBothFamilies() {
        val families = listOf(
            IpAddr.V4(0x7F000001) to IpAddr.V4(0x7F000002),
            IpAddr.V6(0L, 1L) to IpAddr.V6(0L, 2L),
        )
        for ((app, peer) in families) {
            val payload = byteArrayOf(1, 2, 3, 4, 5) // odd length exercises the padded last word
            val udp = PacketBuilder.udpReply(flow(PROTO_UDP, app, peer), payload)!!
            val u = PacketParser.parse(udp)!!
            // The reply swaps both ends, so it goes from the peer's port 53 back to the app's port
            // 40000.
            assertEquals(listOf(peer, app, 53, 40000), listOf(u.srcIp, u.dstIp, u.srcPort, u.dstPort))
            assertArrayEquals(payload, udp.copyOfRange(u.payloadOffset, u.payloadOffset + u.payloadLength))
            assertEquals(0, l4Residue(udp, u))
            // For IPv4, the 20-byte header summed with its own checksum also gives 0.
            if (u.ipVersion == 4) assertEquals(0, PacketBuilder.checksum(udp, 0, 20))

            // A SYN (no ACK) gets RST+ACK acknowledging seq+1; a segment carrying ACK gets a bare RST at its ack.
            val rst = PacketBuilder.tcpRst(flow(PROTO_TCP, app, peer, flags = 0x02, seq = 0xFFFFFFFFL))!!
            val r = PacketParser.parse(rst)!!
            // A seq of 0xFFFFFFFF plus one wraps modulo 2^32 to 0, so the RST+ACK carries flags
            // 0x14, seq 0 and ack 0.
            assertEquals(listOf(PROTO_TCP, 0x14, 0L, 0L), listOf(r.proto, r.tcpFlags, r.tcpSeq, r.tcpAck))
            assertEquals(listOf(peer, app, 53, 40000), listOf(r.srcIp, r.dstIp, r.srcPort, r.dstPort))
            assertEquals(0, l4Residue(rst, r))
            val bare = PacketParser.parse(PacketBuilder.tcpRst(flow(PROTO_TCP, app, peer, flags = 0x10, ack = 777))!!)!!
            assertEquals(0x04 to 777L, bare.tcpFlags to bare.tcpSeq)
            // A UDP flow has no TCP segment to reset, so tcpRst returns null.
            assertNull(PacketBuilder.tcpRst(u))
        }
        // Non-first fragments and unknown versions are not parsed.
        val frag = PacketBuilder.udpReply(flow(PROTO_UDP, families[0].first, families[0].second), ByteArray(0))!!
        // Byte 7 is the low byte of the IPv4 fragment offset, so 8 marks the packet as a later
        // fragment.
        frag[7] = 8
        assertNull(PacketParser.parse(frag))
        // The high nibble 5 is neither IPv4 nor IPv6.
        assertNull(PacketParser.parse(byteArrayOf(0x50, 0, 0, 0)))
    }

    private fun dnsQuery(name: String): ByteArray {
        // Each label is its length byte followed by its bytes, ending with a zero byte. The
        // 12-byte header holds id 0x1234, the RD flag and one question, and QTYPE A with class IN
        // follows.
        val q = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
        return byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0) + q.toByteArray() + byteArrayOf(0, 1, 0, 1)
    }

    @Test
    fun dnsQueryIsParsedAndAnsweredWithNxdomain() {
        val query = dnsQuery("Ads.Example.com")
        // The name comes back lowercased.
        assertEquals(DnsQuestion("ads.example.com", DnsMessage.TYPE_A, 0x1234), DnsMessage.parseQuery(query))
        val nx = DnsMessage.buildNxDomain(query)!!
        // Same id, QR|AA|RA|RD and RCODE 3, one question echoed, no answers.
        assertArrayEquals(byteArrayOf(0x12, 0x34, 0x85.toByte(), 0x83.toByte(), 0, 1, 0, 0, 0, 0, 0, 0), nx.copyOf(12))
        assertArrayEquals(query.copyOfRange(12, query.size), nx.copyOfRange(12, nx.size))
        assertNull(DnsMessage.parseQuery(nx)) // a response is not a query
        assertNull(DnsMessage.buildNxDomain(query.copyOf(query.size - 2))) // truncated question
    }

    private fun clientHello(sni: String): ByteArray {
        val name = sni.toByteArray()
        val list = byteArrayOf(0, (name.size shr 8).toByte(), name.size.toByte()) + name
        // Lengths are single bytes, so names must stay short enough that every length fits below
        // 256.
        val sniExt = byteArrayOf(0, 0, 0, (list.size + 2).toByte(), 0, list.size.toByte()) + list
        val other = byteArrayOf(0, 0x17, 0, 0) // extended_master_secret, empty
        val exts = other + sniExt
        val body = byteArrayOf(3, 3) + ByteArray(32) + byteArrayOf(0, 0, 2, 0x13, 1, 1, 0) +
            byteArrayOf(0, exts.size.toByte()) + exts
        val hs = byteArrayOf(1, 0, 0, body.size.toByte()) + body
        return byteArrayOf(0x16, 3, 1, 0, hs.size.toByte()) + hs
    }

    @Test
    fun sniIsTakenFromTheClientHelloServerNameExtension() {
        val hello = clientHello("Tracker.Example.com")
        assertEquals("tracker.example.com", TlsSni.parse(hello))
        assertNull(TlsSni.parse(hello.copyOf(hello.size - 3))) // name cut short
        assertNull(TlsSni.parse(hello.copyOf().also { it[0] = 0x17 })) // application data, not a handshake
    }
}
