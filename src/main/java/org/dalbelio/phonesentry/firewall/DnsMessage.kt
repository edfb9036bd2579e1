package org.dalbelio.phonesentry.firewall

/**
 * Minimal RFC 1035 DNS parsing and response building.
 *
 * Blocked names are answered with a synthesised `NXDOMAIN` response instead of a
 * real address. A/AAAA answers are also extracted from normal DNS responses.
 *
 * Names are decoded with the RFC 1035 §4.1.4 compression pointer scheme. All
 * methods are tolerant of malformed input — they return `null` / an empty list
 * rather than throwing.
 */
object DnsMessage {

    /** Query types handled here. */
    const val TYPE_A = 1
    const val TYPE_AAAA = 28

    /** Class IN. */
    const val CLASS_IN = 1

    private const val HEADER = 12

    // Header flag bits (the 16-bit word at offset 2).
    const val FLAG_QR = 0x8000              // 1 = response
    const val FLAG_RD = 0x0100              // recursion desired
    const val FLAG_AA = 0x0400              // authoritative answer
    const val FLAG_RA = 0x0080              // recursion available
    const val RCODE_NXDOMAIN = 3

    /**
     * Parse a DNS **query** out of [msg] at [off] (the DNS payload) and return its
     * first question, or null if it is not a parseable query (wrong QR bit,
     * truncated, or unparseable question).
     */
    fun parseQuery(msg: ByteArray, off: Int = 0, len: Int = msg.size - off): DnsQuestion? {
        if (len < HEADER) return null
        val id = u16(msg, off)
        // Infix `and` binds tighter than `!=`, so this tests only the QR bit of the flags word.
        if (u16(msg, off + 2) and FLAG_QR != 0) return null // this is a response, not a query
        val qdCount = u16(msg, off + 4)
        if (qdCount < 1) return null

        val name = StringBuilder()
        // Only the first question is decoded, and any further questions are ignored.
        val p = readName(msg, off, off + HEADER, off + len, name, 0) ?: return null
        // QTYPE and QCLASS need 4 more bytes after the name.
        if (p + 4 > off + len) return null
        val qtype = u16(msg, p)
        // qclass at p + 2 is not checked.
        return DnsQuestion(name.toString(), qtype, id)
    }

    /**
     * Build an `NXDOMAIN` response to [query]: same id and RD bit, QR/AA/RA set,
     * RCODE=3, and the question section echoed verbatim, with **no** answers.
     */
    fun buildNxDomain(query: ByteArray, off: Int = 0, len: Int = query.size - off): ByteArray? {
        if (len < HEADER) return null
        val qdCount = u16(query, off + 4)
        if (qdCount < 1) return null
        // Echo the question section (name + type + class per question).
        var p = off + HEADER
        // Every question is echoed, and if any one of them is malformed no response is built.
        for (i in 0 until qdCount) {
            p = skipName(query, off, p, off + len) ?: return null
            p += 4 // qtype + qclass
            // This is checked after the add, so a name ending at the last byte without its type
            // and class is rejected.
            if (p > off + len) return null
        }
        val qSectionLen = p - (off + HEADER)

        // A fresh array leaves ANCOUNT, NSCOUNT and ARCOUNT at zero.
        val out = ByteArray(HEADER + qSectionLen)
        out[0] = query[off]
        out[1] = query[off + 1]                                 // id
        // Build flags explicitly: QR=1, AA=1, RD copied from query, RA=1, RCODE=3.
        val rd = u16(query, off + 2) and FLAG_RD
        // Opcode and the other query bits are not copied, so they read as zero. For example, a
        // query with RD set gets flags 0x8000|0x0400|0x0080|0x0100|3 = 0x8583.
        putU16(out, 2, FLAG_QR or FLAG_AA or FLAG_RA or rd or RCODE_NXDOMAIN)
        putU16(out, 4, qdCount)                                  // QDCOUNT; the other counts stay 0
        System.arraycopy(query, off + HEADER, out, HEADER, qSectionLen)
        return out
    }

    /**
     * Walk the answer section of a DNS **response** and return every A/AAAA
     * record. Returns an empty list for queries, responses with no answers, or a
     * malformed question section; a malformed answer ends the list early.
     */
    fun extractAnswers(msg: ByteArray, off: Int = 0, len: Int = msg.size - off): List<DnsAnswer> {
        if (len < HEADER) return emptyList()
        if (u16(msg, off + 2) and FLAG_QR == 0) return emptyList() // not a response
        val qdCount = u16(msg, off + 4)
        val anCount = u16(msg, off + 6)
        if (anCount == 0) return emptyList()

        var p = off + HEADER
        val end = off + len
        for (i in 0 until qdCount) { // skip the question section
            p = skipName(msg, off, p, end) ?: return emptyList()
            p += 4
            if (p > end) return emptyList()
        }

        val out = ArrayList<DnsAnswer>(anCount)
        for (i in 0 until anCount) {
            // Answer record: NAME, TYPE(2), CLASS(2), TTL(4), RDLENGTH(2), RDATA.
            val nameSb = StringBuilder()
            // Answer names are decoded, unlike question names. Records already collected are kept
            // when a later one is malformed.
            p = readName(msg, off, p, end, nameSb, 0) ?: return out
            // TYPE, CLASS, TTL and RDLENGTH take 10 fixed bytes.
            if (p + 10 > end) return out
            val type = u16(msg, p)
            val ttl = u32(msg, p + 4)
            val rdLen = u16(msg, p + 8)
            p += 10
            if (p + rdLen > end) return out
            val rdataOff = p
            when {
                // An A or AAAA record with any other RDLENGTH is skipped, not rejected.
                type == TYPE_A && rdLen == 4 -> {
                    out.add(DnsAnswer(nameSb.toString(), IpAddr.V4(i32(msg, rdataOff)), ttl))
                }
                type == TYPE_AAAA && rdLen == 16 -> {
                    val hi = i64(msg, rdataOff)
                    val lo = i64(msg, rdataOff + 8)
                    out.add(DnsAnswer(nameSb.toString(), IpAddr.V6(hi, lo), ttl))
                }
                // CNAME and other types are skipped; we record only addressable answers.
            }
            // The walk advances by RDLENGTH whatever the type, so skipped records keep it aligned.
            p = rdataOff + rdLen
        }
        return out
    }

    // -- name decoding (RFC 1035 §4.1.4, with compression pointers) ----------

    /**
     * Decode the domain name starting at [start], appending **lowercased** to [sb].
     * Returns the offset of the first byte *after* the name in the original
     * (non-followed) stream, or null on a malformed/looping name.
     */
    private fun readName(
        msg: ByteArray, base: Int, start: Int, end: Int, sb: StringBuilder, depth: Int,
    ): Int? {
        var p = start
        var returnPos = -1
        var jumps = 0
        while (p < end) {
            // The mask is needed because Kotlin bytes are signed, and 0xC0 would otherwise read as
            // -64.
            val len = msg[p].toInt() and 0xFF
            if (len == 0) {
                p++
                return if (returnPos >= 0) returnPos else p
            }
            if (len and PTR_MASK == PTR_MASK) {
                // Compression pointer: 14-bit offset from the start of the message.
                if (p + 1 >= end) return null
                // This bounds chains that loop through two or more pointers, which the
                // self-pointer check does not catch.
                if (++jumps > MAX_JUMPS) return null
                // For example, bytes 0xC0 0x0C give (0x00 shl 8) or 0x0C = 12, the first byte
                // after the header.
                val ptr = ((len and 0x3F) shl 8) or (msg[p + 1].toInt() and 0xFF)
                val target = base + ptr
                // Only the first jump sets it, so the caller resumes two bytes after the first
                // pointer, not at the end of the followed name.
                if (returnPos < 0) returnPos = p + 2
                if (target < base || target >= end || target == p) return null // out of range / self loop guard
                p = target
                continue
            }
            if (len > 63) return null // a reserved label type
            p++
            if (p + len > end) return null
            if (sb.isNotEmpty()) sb.append('.')
            for (i in 0 until len) {
                sb.append(msg[p + i].toInt().toChar().lowercaseChar())
            }
            // The count includes the dots between labels.
            if (sb.length > MAX_NAME_LEN) return null
            p += len
        }
        return null // ran off the end without a terminating zero
    }

    /**
     * Skip a name (or a compression pointer) at [start] without decoding it,
     * returning the offset of the byte after it. Used to walk the question
     * section when only record boundaries are needed.
     */
    private fun skipName(msg: ByteArray, base: Int, start: Int, end: Int): Int? {
        var p = start
        while (true) {
            if (p >= end) return null
            val len = msg[p].toInt() and 0xFF
            when {
                len == 0 -> return p + 1
                // A pointer always ends a name and takes two bytes. Its target is not followed,
                // since only the length is needed here.
                len and PTR_MASK == PTR_MASK -> return if (p + 1 < end) p + 2 else null
                len > 63 -> return null
                else -> p += 1 + len
            }
            if (p > end) return null
        }
    }

    // -- ByteArray helpers ---------------------------------------------------

    private fun u16(b: ByteArray, i: Int) = PacketParser.u16(b, i)
    private fun u32(b: ByteArray, i: Int) = PacketParser.u32(b, i)
    private fun i32(b: ByteArray, i: Int) = PacketParser.i32(b, i)
    private fun i64(b: ByteArray, i: Int) = PacketParser.i64(b, i)
    private fun putU16(b: ByteArray, i: Int, v: Int) = PacketBuilder.putU16(b, i, v)

    private const val MAX_JUMPS = 64       // bounds compression-pointer chains
    private const val MAX_NAME_LEN = 255   // RFC 1035 §3.1 maximum name length
    private const val PTR_MASK = 0xC0      // top two bits set mark a compression pointer
}
