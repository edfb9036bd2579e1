/*
 * Tests whether an address of the same family shares this prefix's first len bits, comparing V4 as
 * one Int and V6 as two 64-bit halves.
 */
package org.dalbelio.phonesentry.firewall

import kotlin.math.max
import kotlin.math.min

/** CIDR prefix. [contains] is prefix-aware and family-aware: an [IpAddr.V4]
 * rule never matches an [IpAddr.V6] address and vice versa. */
data class Cidr(val addr: IpAddr, val len: Int) {
    init {
        val bits = if (addr is IpAddr.V4) 32 else 128
        require(len in 0..bits) { "prefix length $len out of range for ${addr::class.simpleName}" }
    }

    fun contains(other: IpAddr): Boolean = when {
        addr is IpAddr.V4 && other is IpAddr.V4 -> {
            // A zero length matches every V4 address; JVM shifts use only the low five bits of the
            // count, so shl 32 would give a full mask.
            if (len == 0) true
            else {
                val mask = (-1) shl (32 - len)
                (addr.bits and mask) == (other.bits and mask)
            }
        }
        addr is IpAddr.V6 && other is IpAddr.V6 -> {
            // For len 72, hiBits is 64 and loBits is 8, so all of hi and the top 8 bits of lo must
            // match.
            val hiBits = min(len, 64)
            val loBits = max(len - 64, 0)
            maskedEq(addr.hi, other.hi, hiBits) && maskedEq(addr.lo, other.lo, loBits)
        }
        else -> false
    }

    private fun maskedEq(a: Long, b: Long, bits: Int): Boolean {
        if (bits == 0) return true
        val mask = if (bits >= 64) -1L else (-1L shl (64 - bits))
        return (a and mask) == (b and mask)
    }
}
