package org.dalbelio.phonesentry.update

/** Hex-digest helpers shared by the manifest parser and the verification gate (pure). */
object HexDigest {
    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /** Lowercases [hex] and strips colons, spaces, tabs and line breaks. */
    fun normalize(hex: String): String {
        val builder = StringBuilder(hex.length)
        for (c in hex) {
            // Other characters, such as dashes, are kept, so isSha256Hex rejects them.
            if (c != '\t' && c != '\n' && c != '\r' && c != ' ' && c != ':') {
                builder.append(c.lowercaseChar())
            }
        }
        return builder.toString()
    }

    /** True iff [hex] is a well-formed 64-character SHA-256 digest (hex, any case, separators allowed). */
    fun isSha256Hex(hex: String): Boolean {
        val t = normalize(hex)
        if (t.length != UpdateConstants.SHA256_HEX_LENGTH) return false
        return t.all { it in '0'..'9' || it in 'a'..'f' }
    }

    /** Lowercase hex encoding of [bytes]. */
    fun toHex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val b = bytes[i].toInt()
            // Mask before shifting because toInt sign-extends: byte 0xAB becomes -85, and ushr
            // would give an index far past 15. Masked, 0xAB encodes as "ab".
            out[i * 2] = HEX_CHARS[(b and 0xff) ushr 4]
            out[i * 2 + 1] = HEX_CHARS[b and 0x0f]
        }
        return String(out)
    }

    /** Constant-time equality of two digest strings, normalised for case and separators. */
    fun matches(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        val na = normalize(a)
        val nb = normalize(b)
        // Empty or unequal-length inputs return false before the fold. Only equal-length strings
        // are compared character by character.
        if (na.isEmpty() || nb.isEmpty() || na.length != nb.length) return false
        var diff = 0
        for (i in na.indices) diff = diff or (na[i].code xor nb[i].code)
        return diff == 0
    }
}
