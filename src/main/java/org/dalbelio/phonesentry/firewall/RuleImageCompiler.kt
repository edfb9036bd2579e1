package org.dalbelio.phonesentry.firewall

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compiles a [RuleSet] into a flat, little-endian binary image:
 *   [32-byte header][N x 76-byte rule records]
 * Disabled rules are dropped here.
 */
object RuleImageCompiler {
    const val MAGIC = 0x50425746 // "FWBP" in little-endian byte order
    const val VERSION = 1
    private const val HEADER_BYTES = 32
    /**
     * 11 ints (44 bytes) plus 4 longs (32 bytes); must match the writes in the loop below.
     */
    private const val RULE_BYTES = 76
    const val UNSET = -1

    fun compile(rules: RuleSet): ByteArray {
        val active = rules.rules.filter { it.enabled }
            // Reverse of PRECEDENCE order.
            .sortedWith(PRECEDENCE.reversed())
        // Sized exactly, so any write added without updating RULE_BYTES throws
        // BufferOverflowException.
        val buf = ByteBuffer.allocate(HEADER_BYTES + RULE_BYTES * active.size)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Header
        buf.putInt(MAGIC)
        buf.putInt(VERSION)
        buf.putInt(active.size)
        buf.putInt(rules.ownUid)
        // Ordinals are stored, so reordering Decision changes what an existing image means.
        buf.putInt(rules.unknownUidPolicy.ordinal)
        buf.putInt(rules.fallbackPolicy.ordinal)
        // Two zero words pad the header to 32 bytes.
        buf.putInt(0)
        buf.putInt(0)

        for (r in active) {
            buf.putInt(r.tier.ordinal)
            buf.putInt(r.action.ordinal)
            buf.putInt(r.uid ?: UNSET)
            buf.putInt(encodeCidrMeta(r.cidr))       // (len << 8) | family
            val (v4, v6hi, v6lo) = encodeAddr(r.cidr?.addr)
            buf.putInt(v4)
            buf.putLong(v6hi)
            buf.putLong(v6lo)
            buf.putInt(r.proto ?: UNSET)
            buf.putInt(r.ports?.from ?: UNSET)
            buf.putInt(r.ports?.to ?: UNSET)
            buf.putInt(r.requiredConditions)
            buf.putInt(r.specificity)
            buf.putLong(r.id)
            // A rule without expiry is written as Long.MAX_VALUE.
            buf.putLong(r.expiresAtEpochMs ?: Long.MAX_VALUE)
            // Java String.hashCode of the domain suffix.
            buf.putInt(r.domainSuffix?.hashCode() ?: UNSET)
        }
        return buf.array()
    }

    private fun encodeCidrMeta(c: Cidr?): Int {
        if (c == null) return 0
        // For a /24 IPv4 range: (24 shl 8) or 4 = 0x1804.
        return when (c.addr) {
            is IpAddr.V4 -> (c.len shl 8) or 4
            is IpAddr.V6 -> (c.len shl 8) or 6
        }
    }

    private fun encodeAddr(addr: IpAddr?): Triple<Int, Long, Long> = when (addr) {
        null -> Triple(0, 0L, 0L)
        is IpAddr.V4 -> Triple(addr.bits, 0L, 0L)
        is IpAddr.V6 -> Triple(0, addr.hi, addr.lo)
    }
}
