package org.dalbelio.phonesentry.firewall

/** TCP/UDP protocol numbers. */
const val PROTO_TCP = 6
const val PROTO_UDP = 17

/**
 * Parse result holding offsets into the buffer the packet was parsed from.
 */
data class ParsedPacket(
    val ipVersion: Int,        // 4 or 6
    val proto: Int,            // PROTO_TCP or PROTO_UDP
    val srcIp: IpAddr,
    val dstIp: IpAddr,
    val srcPort: Int,
    val dstPort: Int,
    val ipHeaderOffset: Int,   // start of IP header inside the buffer
    val ipHeaderLength: Int,   // length of IP header (v4 IHL*4; v6 == 40)
    val l4Offset: Int,         // start of TCP/UDP header
    val l4HeaderLength: Int,   // TCP data-offset*4, or 8 for UDP
    val payloadOffset: Int,    // start of L4 payload
    val payloadLength: Int,    // L4 payload length (may be 0)
    val tcpFlags: Int,         // 0 when not TCP
    val tcpSeq: Long,          // 0 when not TCP
    val tcpAck: Long,          // 0 when not TCP
) {
    /**
     * The parser only ever produces TCP or UDP, so exactly one of these is true.
     */
    val isTcp: Boolean get() = proto == PROTO_TCP
    val isUdp: Boolean get() = proto == PROTO_UDP
    /**
     * Either port counts, so this matches both DNS queries and responses.
     */
    val isDns: Boolean get() = dstPort == 53 || srcPort == 53
}
