/*
 * Provides string transforms for backup writers and readers: folding and unfolding long lines,
 * escaping and unescaping TEXT values, and escaping XML attribute values.
 */
package org.dalbelio.phonesentry.backup.model

/**
 * Escaping shared by the backup formats: RFC 5545/6350 text values and line folding for
 * iCalendar and vCard, and attribute values for the SMS/call-log XML.
 */
object TextEscaping {

    /** Longest content line in octets, excluding the line break (RFC 5545 section 3.1). */
    private const val MAX_LINE_OCTETS = 75

    /**
     * Fold [line] so no physical line exceeds 75 UTF-8 octets: each continuation starts with
     * CRLF and one space. A character (or surrogate pair) is never split. The caller adds
     * the final CRLF.
     */
    fun foldLine(line: String): String {
        val sb = StringBuilder(line.length + 8)
        var octets = 0
        var i = 0
        while (i < line.length) {
            // Works one code point at a time and counts its UTF-8 bytes, so "é" counts 2 and an
            // emoji counts 4.
            val cp = line.codePointAt(i)
            val len = Character.charCount(cp)
            val size = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
            // Breaks before a character that would pass 75: an 80-character ASCII line gives 75
            // characters, then CRLF, a space and the last 5.
            if (octets + size > MAX_LINE_OCTETS) {
                sb.append("\r\n ")
                // The leading space counts toward the continuation line's length.
                octets = 1
            }
            sb.append(line, i, i + len)
            octets += size
            i += len
        }
        return sb.toString()
    }

    /** Undo [foldLine]: a line break followed by one space or tab joins the two lines. */
    fun unfold(text: String): String = text.replace(FOLD, "")

    /**
     * Escape a TEXT value: backslash, semicolon and comma get a backslash, and a line break
     * (CRLF, LF or CR) becomes `\n`.
     */
    fun ical(value: String): String {
        val sb = StringBuilder(value.length + 8)
        var i = 0
        while (i < value.length) {
            when (val c = value[i]) {
                '\\' -> sb.append("\\\\")
                ';' -> sb.append("\\;")
                ',' -> sb.append("\\,")
                '\n' -> sb.append("\\n")
                '\r' -> {
                    sb.append("\\n")
                    // A CR that is followed by LF is skipped past, so CRLF becomes a single \n and
                    // not two.
                    if (i + 1 < value.length && value[i + 1] == '\n') i++
                }
                else -> sb.append(c)
            }
            i++
        }
        return sb.toString()
    }

    /** Reverse of [ical]; `\N` is read as a line break too, and any other escaped character as itself. */
    fun unescapeIcal(value: String): String {
        val sb = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // A backslash at the very end has nothing after it and is kept as it is.
            if (c == '\\' && i + 1 < value.length) {
                val n = value[i + 1]
                sb.append(if (n == 'n' || n == 'N') '\n' else n)
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Escape an XML attribute value. Tab, LF and CR are written as character references, since
     * a parser turns literal ones into spaces (attribute-value normalization).
     */
    fun xml(value: String): String {
        val sb = StringBuilder(value.length + 16)
        // Escapes each UTF-16 char on its own; any char not listed is copied unchanged.
        for (c in value) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                '\t' -> sb.append("&#9;")
                '\n' -> sb.append("&#10;")
                '\r' -> sb.append("&#13;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Matches CRLF or a bare LF followed by one space or tab. A bare CR before the whitespace is
     * not matched.
     */
    private val FOLD = Regex("\r?\n[ \t]")
}
