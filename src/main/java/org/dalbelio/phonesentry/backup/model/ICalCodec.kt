/*
 * Converts calendar events to and from iCalendar text. serialize writes the VCALENDAR header, one
 * VEVENT block per event through appendEvent, and the footer. Every line ends in CRLF, and
 * free-text values are escaped and folded by prop. parse unfolds the text and walks it with a
 * small state machine that clears its fields at BEGIN:VEVENT and emits an event at END:VEVENT. It
 * uses splitProperty to separate names from values and parseTime to turn timestamps into UTC epoch
 * milliseconds.
 */
package org.dalbelio.phonesentry.backup.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Encodes/decodes [CalendarEvent]s to/from an RFC 5545 `VCALENDAR` document (subset). */
object ICalCodec {

    private const val CRLF = "\r\n"
    private const val PRODID = "-//Phone Sentry//Backup//EN"
    /**
     * Timed values are written in UTC with a literal Z; the zone is required because an Instant
     * cannot be formatted into these fields without one.
     */
    private val DT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    /**
     * Its UTC zone means an all-day event is written as the UTC date of its millis, not the
     * device-local date.
     */
    private val D: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)

    fun serialize(events: List<CalendarEvent>): String = buildString {
        line("BEGIN:VCALENDAR")
        line("VERSION:2.0")
        line("PRODID:$PRODID")
        line("CALSCALE:GREGORIAN")
        events.forEach { appendEvent(it) }
        line("END:VCALENDAR")
    }

    private fun StringBuilder.appendEvent(e: CalendarEvent) {
        line("BEGIN:VEVENT")
        prop("UID", e.uid)
        // DTSTAMP is the moment of serialization, so serializing the same events twice gives
        // different text.
        line("DTSTAMP:${DT.format(Instant.now())}")
        // All-day events carry VALUE=DATE, which parse reads back to set allDay.
        if (e.allDay) {
            line("DTSTART;VALUE=DATE:${D.format(Instant.ofEpochMilli(e.startMillis))}")
            line("DTEND;VALUE=DATE:${D.format(Instant.ofEpochMilli(e.endMillis))}")
        } else {
            line("DTSTART:${DT.format(Instant.ofEpochMilli(e.startMillis))}")
            line("DTEND:${DT.format(Instant.ofEpochMilli(e.endMillis))}")
        }
        // Blank text fields are omitted; parse leaves missing ones as empty strings, so they
        // round-trip unchanged.
        if (e.summary.isNotBlank()) prop("SUMMARY", e.summary)
        if (e.description.isNotBlank()) prop("DESCRIPTION", e.description)
        if (e.location.isNotBlank()) prop("LOCATION", e.location)
        line("END:VEVENT")
    }

    private fun StringBuilder.prop(name: String, value: String) {
        // Only the value is escaped; folding runs afterwards so the escaped line is what gets
        // split into continuation lines.
        line(TextEscaping.foldLine("$name:${TextEscaping.ical(value)}"))
    }

    private fun StringBuilder.line(s: String) { append(s).append(CRLF) }

    /** Parse an `.ics` document produced by [serialize] (and tolerant of other writers). */
    fun parse(text: String): List<CalendarEvent> {
        // Unfolding must come before splitting so continuation lines rejoin their property;
        // splitting on both CRLF and LF accepts files from other writers.
        val lines = TextEscaping.unfold(text).split("\r\n", "\n").map { it.trimEnd('\r') }
        val events = mutableListOf<CalendarEvent>()

        var uid = ""; var summary = ""; var description = ""; var location = ""
        var startMillis = 0L; var endMillis = 0L; var allDay = false
        var inEvent = false

        for (l in lines) {
            if (l.trim().isEmpty()) continue
            when {
                // Clearing every field here keeps values from an earlier or unterminated event out
                // of the next one.
                l.trim().equals("BEGIN:VEVENT", ignoreCase = true) -> {
                    inEvent = true
                    uid = ""; summary = ""; description = ""; location = ""
                    startMillis = 0L; endMillis = 0L; allDay = false
                }
                l.trim().equals("END:VEVENT", ignoreCase = true) -> {
                    // An END without a matching BEGIN, or an event lacking a UID, yields nothing;
                    // Dedup.eventKey keys events on UID alone.
                    if (inEvent && uid.isNotBlank()) {
                        events += CalendarEvent(uid, summary, description, location, startMillis, endMillis, allDay)
                    }
                    inEvent = false
                }
                inEvent -> {
                    // Lines with no unescaped colon are skipped rather than failing the parse.
                    val (name, value) = splitProperty(l) ?: continue
                    // "DTSTART;VALUE=DATE" splits into key DTSTART and params ["VALUE=DATE"]; keys
                    // not listed below are ignored.
                    val base = name.split(";")
                    val key = base.first().uppercase()
                    val params = base.drop(1)
                    val isDate = params.any { it.equals("VALUE=DATE", ignoreCase = true) }
                    when (key) {
                        "UID" -> uid = TextEscaping.unescapeIcal(value)
                        "SUMMARY" -> summary = TextEscaping.unescapeIcal(value)
                        "DESCRIPTION" -> description = TextEscaping.unescapeIcal(value)
                        "LOCATION" -> location = TextEscaping.unescapeIcal(value)
                        "DTSTART" -> { startMillis = parseTime(value, isDate); if (isDate) allDay = true }
                        "DTEND" -> { endMillis = parseTime(value, isDate); if (isDate) allDay = true }
                    }
                }
            }
        }
        return events
    }

    @Suppress("SwallowedException")
    private fun parseTime(value: String, isDate: Boolean): Long {
        val v = value.trim()
        // Any unparsable timestamp becomes 0 instead of throwing.
        return runCatching {
            // A bare eight-character value without T is also read as a date, but allDay is set
            // only when the VALUE=DATE parameter is present.
            if (isDate || (v.length == 8 && !v.contains('T'))) {
                val d = LocalDate.parse(v, D)
                d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            } else {
                // Accept trailing Z or not; treat as UTC.
                val clean = if (v.endsWith("Z")) v else "${v}Z"
                // The pattern has no offset, so the value is parsed as a local date-time and then
                // pinned to UTC.
                val ldt = LocalDateTime.parse(clean.removeSuffix("Z"), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                ldt.toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        }.getOrElse { 0L }
    }

    /** Split `NAME;params:value` on the first un-escaped colon. */
    private fun splitProperty(line: String): Pair<String, String>? {
        // For "SUMMARY:a\:b" the backslash skips the escaped colon, so the split happens at index
        // 7 and gives ("SUMMARY", "a\:b").
        var i = 0
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i += 2
                ':' -> return line.substring(0, i) to line.substring(i + 1)
                else -> i++
            }
        }
        // Reached when no unescaped colon exists, including when a trailing backslash steps the
        // index past the end.
        return null
    }
}
