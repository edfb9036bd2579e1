/*
 * Walks one TLS record with a forward cursor: parse checks the record and handshake headers, skips
 * the fixed fields and three length-prefixed vectors, then scans extensions until server_name,
 * which parseServerNameExt decodes. Each read is preceded by a check against the exclusive end
 * bound, and any failed check returns null.
 */
package org.dalbelio.phonesentry.firewall

/**
 * Extracts the TLS SNI `host_name` from a ClientHello record.
 * Returns null on anything it cannot confidently parse
 * (truncated record, not a ClientHello, no host_name entry).
 */
object TlsSni {
    private const val EXT_SERVER_NAME = 0x0000
    private const val CONTENT_TYPE_HANDSHAKE = 0x16
    private const val HANDSHAKE_CLIENT_HELLO = 0x01
    private const val SNI_HOST_NAME = 0x00

    /**
     * end is exclusive: off=10, len=200 gives end=210.
     */
    fun parse(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): String? {
        val end = off + len
        // TLS record header: type(1) version(2) length(2)
        if (off + 5 > end) return null
        if (buf[off].toInt() and 0xFF != CONTENT_TYPE_HANDSHAKE) return null
        // Reassembly across TLS records is not attempted (single-record ClientHello only).
        if (off + 5 + 4 > end) return null
        if (buf[off + 5].toInt() and 0xFF != HANDSHAKE_CLIENT_HELLO) return null
        // Record header (5) + handshake header (4) + client_version(2) + random(32), then session_id.
        var p = off + 5 + 4 + 2 + 32
        // With off=0, p=43 points at the session_id length byte.
        if (p >= end) return null

        p = skipVec8(buf, p, end) ?: return null        // session_id
        p = skipVec16(buf, p, end) ?: return null       // cipher_suites
        p = skipVec8(buf, p, end) ?: return null        // compression_methods
        if (p + 2 > end) return null
        // Clamped to end so an oversized declared length cannot move reads past the buffer.
        val extEnd = minOf(p + 2 + u16(buf, p), end)

        var q = p + 2
        while (true) {
            // Running out of extensions without finding server_name ends here.
            if (q + 4 > extEnd) return null
            val extType = u16(buf, q)
            val extLen = u16(buf, q + 2)
            val extStart = q + 4
            val extDataEnd = extStart + extLen
            if (extDataEnd > extEnd) return null
            // Only the first server_name extension is examined, and its result is final.
            if (extType == EXT_SERVER_NAME) return parseServerNameExt(buf, extStart, extDataEnd)
            q = extDataEnd
        }
    }

    private fun parseServerNameExt(buf: ByteArray, start: Int, end: Int): String? {
        if (start + 2 > end) return null
        val listEnd = minOf(start + 2 + u16(buf, start), end)
        var p = start + 2
        while (true) {
            // Each entry is name_type(1) followed by the name length(2).
            if (p + 3 > listEnd) return null
            val nameType = buf[p].toInt() and 0xFF
            val nameLen = u16(buf, p + 1)
            p += 3
            if (p + nameLen > listEnd) return null
            if (nameType == SNI_HOST_NAME) {
                // An empty host_name yields null, not an empty string.
                if (nameLen == 0) return null
                val sb = StringBuilder(nameLen)
                for (i in 0 until nameLen) {
                    val c = buf[p + i].toInt() and 0xFF
                    // Any non-ASCII byte rejects the whole name; ASCII is lowercased.
                    if (c > 0x7F) return null
                    sb.append(Character.toLowerCase(c.toChar()))
                }
                return sb.toString()
            }
            p += nameLen
        }
    }

    private fun skipVec8(buf: ByteArray, p: Int, end: Int): Int? {
        if (p >= end) return null
        // A length byte of 32 gives next = p + 33; landing exactly on end is allowed.
        val next = p + 1 + (buf[p].toInt() and 0xFF)
        return if (next <= end) next else null
    }

    private fun skipVec16(buf: ByteArray, p: Int, end: Int): Int? {
        if (p + 2 > end) return null
        val next = p + 2 + u16(buf, p)
        return if (next <= end) next else null
    }

    private fun u16(b: ByteArray, i: Int): Int = PacketParser.u16(b, i)
}
