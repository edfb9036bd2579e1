/*
 * Converts between lists of Contact and vCard 3.0 text. serialize appends each card through the
 * line and prop helpers, which end every line with CRLF and pass values through TextEscaping.ical
 * and foldLine. parse first unfolds the whole text and then reads it line by line: BEGIN clears
 * the per-card accumulators, property lines inside a card fill them, and END turns them into a
 * Contact. splitProperty separates name from value, splitStructured breaks N and ORG into
 * components, and typeParam reads the TYPE parameter.
 */
package org.dalbelio.phonesentry.backup.model

import java.util.Locale

/**
 * vCard 3.0 serialize/parse, pure Kotlin.
 * One `BEGIN:VCARD … END:VCARD` block per contact; CRLF-terminated, folded,
 * escaped. Emits repeatable TEL/EMAIL (value + TYPE param) so multiple
 * numbers/addresses survive the round-trip. Property params other than TYPE
 * are dropped when parsing.
 */
object VCardCodec {

    private const val CRLF = "\r\n"

    fun serialize(contacts: List<Contact>): String = buildString {
        contacts.forEach { appendCard(it) }
    }

    private fun StringBuilder.appendCard(c: Contact) {
        line("BEGIN:VCARD")
        line("VERSION:3.0")
        // A blank displayName falls back to "given family", trimmed, so given "Ann" with an empty
        // family gives "Ann". If that is blank too, FN becomes "Unknown", so every card has an FN
        // line.
        val display = c.displayName.ifBlank { "${c.givenName} ${c.familyName}".trim() }
        prop("FN", display.ifBlank { "Unknown" })
        // N is built by hand rather than through prop so that its semicolons stay as separators
        // and only the components are escaped. This line is not folded.
        line("N:${TextEscaping.ical(c.familyName)};${TextEscaping.ical(c.givenName)};;;")
        if (c.organization.isNotBlank()) prop("ORG", c.organization)
        c.phones.forEach {
            line(TextEscaping.foldLine("TEL;TYPE=${typeToken(it.type)}:${TextEscaping.ical(it.number)}"))
        }
        c.emails.forEach {
            line(TextEscaping.foldLine("EMAIL;TYPE=${typeToken(it.type)}:${TextEscaping.ical(it.address)}"))
        }
        if (c.note.isNotBlank()) prop("NOTE", c.note)
        line("END:VCARD")
    }

    private fun StringBuilder.prop(name: String, value: String) {
        line(TextEscaping.foldLine("$name:${TextEscaping.ical(value)}"))
    }

    private fun StringBuilder.line(s: String) { append(s).append(CRLF) }

    /**
     * Uppercases the type and strips everything that is not a letter or digit, so "cell-phone"
     * becomes "CELLPHONE". An empty type, or one such as "-" with no letters or digits, becomes
     * "OTHER".
     */
    private fun typeToken(raw: String) =
        raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.ifBlank { "OTHER" }

    fun parse(text: String): List<Contact> {
        // Splitting on both CRLF and LF accepts either line ending, and trimEnd removes any stray
        // CR that is left.
        val lines = TextEscaping.unfold(text).split("\r\n", "\n").map { it.trimEnd('\r') }
        val out = mutableListOf<Contact>()
        var inCard = false
        var fn = ""; var given = ""; var family = ""; var org = ""; var note = ""
        val phones = mutableListOf<ContactPhone>()
        val emails = mutableListOf<ContactEmail>()
        for (raw in lines) {
            val l = raw.trim()
            if (l.isEmpty()) continue
            when {
                // Matching ignores case. A second BEGIN without an END discards the unfinished
                // card, because this branch resets every accumulator.
                l.equals("BEGIN:VCARD", true) -> {
                    inCard = true; fn = ""; given = ""; family = ""; org = ""; note = ""
                    phones.clear(); emails.clear()
                }
                l.equals("END:VCARD", true) -> {
                    // An END outside a card adds nothing. A blank FN falls back to "given family"
                    // in the same way as serialize.
                    if (inCard) out.add(
                        Contact(
                            displayName = fn.ifBlank { "$given $family".trim() },
                            givenName = given, familyName = family,
                            phones = phones.toList(), emails = emails.toList(),
                            organization = org, note = note,
                        )
                    )
                    inCard = false
                }
                inCard -> {
                    // Lines without a colon are skipped. The untrimmed line is passed here.
                    val (name, value) = splitProperty(raw) ?: continue
                    val segs = name.split(";")
                    // Drops a group prefix, so "item1.TEL;TYPE=CELL" gives prop "TEL" and params
                    // ["TYPE=CELL"].
                    val prop = segs.first().substringBefore(".").uppercase(Locale.ROOT)
                    val params = segs.drop(1)
                    // Properties not listed here, VERSION included, are ignored.
                    when (prop) {
                        "FN" -> fn = TextEscaping.unescapeIcal(value)
                        "N" -> splitStructured(value).let {
                            // N is ordered family;given;…, and missing components become "".
                            family = it.getOrElse(0) { "" }
                            given = it.getOrElse(1) { "" }
                        }
                        "ORG" -> org = splitStructured(value).first()
                        "NOTE" -> note = TextEscaping.unescapeIcal(value)
                        "TEL" -> phones.add(ContactPhone(TextEscaping.unescapeIcal(value), typeParam(params)))
                        "EMAIL" -> emails.add(ContactEmail(TextEscaping.unescapeIcal(value), typeParam(params)))
                    }
                }
            }
        }
        return out
    }

    /** Split `NAME;PARAMS:value` on the first unescaped colon. */
    private fun splitProperty(line: String): Pair<String, String>? {
        // A backslash skips the character after it, so an escaped "\:" never counts as the split
        // point.
        var i = 0
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i += 2
                ':' -> return line.substring(0, i) to line.substring(i + 1)
                else -> i++
            }
        }
        return null // no colon → malformed, skip rather than throw
    }

    /**
     * Splits on unescaped ';' and keeps each escape pair intact until unescapeIcal runs on the
     * part. "A\;B;C" yields the raw parts "A\;B" and "C". The result always has at least one
     * element, so ORG's first() has something to read.
     */
    private fun splitStructured(value: String): List<String> {
        val parts = mutableListOf<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '\\' && i + 1 < value.length) {
                cur.append(c).append(value[i + 1]); i += 2; continue
            }
            if (c == ';') { parts.add(TextEscaping.unescapeIcal(cur.toString())); cur.clear() }
            else cur.append(c)
            i++
        }
        parts.add(TextEscaping.unescapeIcal(cur.toString()))
        return parts
    }

    private fun typeParam(params: List<String>): String {
        for (p in params) {
            val kv = p.split("=", limit = 2)
            if (kv.size == 2 && kv[0].equals("TYPE", true)) {
                // Only the first comma-separated value is kept, so "TYPE=work,voice" gives "WORK".
                return kv[1].split(",").first().uppercase(Locale.ROOT).ifBlank { "OTHER" }
            }
            // bare type without the TYPE= name
            if (kv.size == 1 && kv[0].isNotBlank()) return kv[0].uppercase(Locale.ROOT)
        }
        // Returned when there are no params, or when none of them matches.
        return "OTHER"
    }
}
