package org.dalbelio.phonesentry.firewall

/** IPv4 is held as a 32-bit `Int`; IPv6 is 128 bits split into two longs. */
sealed interface IpAddr {
    data class V4(val bits: Int) : IpAddr
    data class V6(val hi: Long, val lo: Long) : IpAddr

    companion object {
        /** Parse a dotted-quad IPv4. Returns null on anything malformed. */
        fun parseV4(text: String): IpAddr.V4? {
            val parts = text.split('.')
            if (parts.size != 4) return null
            var acc = 0
            for (p in parts) {
                // Checking length and digits before toInt means it cannot throw and rejects signs.
                // Leading zeros pass, so "010" reads as 10.
                if (p.isEmpty() || p.length > 3) return null
                for (c in p) if (c < '0' || c > '9') return null
                val v = p.toInt()
                if (v > 255) return null
                acc = (acc shl 8) or v
            }
            return IpAddr.V4(acc)
        }
    }
}
