/*
 * Copies calendar events between the device calendar provider and CalendarEvent values. read turns
 * every Events row into a CalendarEvent and fills gaps in start, end and UID. write inserts events
 * into one calendar after filtering them against keys built from a fresh read, so it always
 * queries the provider before inserting. Provider errors are caught and logged rather than thrown,
 * so callers see an empty or partial list, -1 from count, or a lower insert count.
 */
package org.dalbelio.phonesentry.backup

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.CalendarContract
import android.util.Log
import java.util.TimeZone
import org.dalbelio.phonesentry.backup.model.CalendarEvent
import org.dalbelio.phonesentry.backup.model.Dedup

/**
 * Read and write CalendarContract events.
 *
 * Writes target the first calendar with at least contributor access. When no such
 * calendar exists, nothing is written and 0 is returned.
 */
class CalendarRepository(private val resolver: ContentResolver) {

    /**
     * Rows come from every calendar visible to the resolver, sorted by start time; a null cursor
     * yields an empty list.
     */
    fun read(): List<CalendarEvent> {
        val events = mutableListOf<CalendarEvent>()
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.UID_2445,
        )
        // An exception mid-scan is only logged, so events collected before it are still returned.
        runCatching {
            resolver.query(CalendarContract.Events.CONTENT_URI, projection, null, null, "${CalendarContract.Events.DTSTART} ASC")?.use { c ->
                val colId = c.getColumnIndexOrThrow(CalendarContract.Events._ID)
                val colTitle = c.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
                val colDesc = c.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)
                val colLoc = c.getColumnIndexOrThrow(CalendarContract.Events.EVENT_LOCATION)
                val colStart = c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)
                val colEnd = c.getColumnIndexOrThrow(CalendarContract.Events.DTEND)
                val colAllDay = c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)
                val colUid = c.getColumnIndexOrThrow(CalendarContract.Events.UID_2445)
                while (c.moveToNext()) {
                    val id = c.getLong(colId)
                    // A missing DTSTART becomes 0, the epoch, and a missing DTEND then also
                    // becomes 0.
                    val start = if (c.isNull(colStart)) 0L else c.getLong(colStart)
                    // Fall back to DTSTART when DTEND is null.
                    val end = if (c.isNull(colEnd)) start else c.getLong(colEnd)
                    // A null or blank UID gets a key from the row id, so row 42 becomes
                    // phonesentry-42@local; write stores this UID, so the same value comes back on
                    // a later read.
                    val uid = c.getString(colUid)?.takeIf { it.isNotBlank() } ?: "phonesentry-$id@local"
                    // Null text columns become empty strings, and ALL_DAY is true only for exactly
                    // 1.
                    events += CalendarEvent(
                        uid = uid,
                        summary = c.getString(colTitle).orEmpty(),
                        description = c.getString(colDesc).orEmpty(),
                        location = c.getString(colLoc).orEmpty(),
                        startMillis = start,
                        endMillis = end,
                        allDay = c.getInt(colAllDay) == 1,
                    )
                }
            }
        }.onFailure { Log.d(TAG, "calendar read failed: ${it.message}") }
        return events
    }

    /**
     * Returns -1, not 0, when the query yields no cursor or throws, so callers can tell an
     * unreadable provider from an empty one.
     */
    fun count(): Int =
        runCatching {
            resolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID), null, null, null)?.use { it.count } ?: -1
        }.getOrDefault(-1)

    /**
     * Write [events], skipping any whose dedup key is already present here.
     * Returns the number of rows actually inserted.
     */
    fun write(events: List<CalendarEvent>): Int {
        // Returning here skips the read below, so only the calendar lookup is queried.
        val calendarId = firstWritableCalendarId() ?: run {
            Log.d(TAG, "no writable calendar; nothing written")
            return 0
        }
        // If read fails it returns an empty list, leaving no existing keys to filter against.
        val existing = read().map(Dedup::eventKey).toMutableSet()
        val novel = Dedup.selectNewEvents(events, existing)
        var written = 0
        for (event in novel) {
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, event.summary)
                put(CalendarContract.Events.DESCRIPTION, event.description)
                put(CalendarContract.Events.EVENT_LOCATION, event.location)
                put(CalendarContract.Events.DTSTART, event.startMillis)
                put(CalendarContract.Events.DTEND, event.endMillis)
                put(CalendarContract.Events.ALL_DAY, if (event.allDay) 1 else 0)
                // Every inserted event is tagged UTC; DTSTART and DTEND are already epoch
                // milliseconds, so only the zone label is fixed here.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").id)
                put(CalendarContract.Events.UID_2445, event.uid)
            }
            // A null Uri from insert counts as not written, and a thrown exception is logged
            // without stopping the loop.
            runCatching { resolver.insert(CalendarContract.Events.CONTENT_URI, values) }
                .onFailure { Log.d(TAG, "event insert failed: ${it.message}") }
                .onSuccess { if (it != null) written++ }
        }
        return written
    }

    /**
     * Picks the first row the provider returns with an access level of at least contributor; no
     * sort order is given, so the provider decides which qualifying calendar wins. Column 0 is _ID
     * per the projection, and null covers no match, no cursor and a failed query.
     */
    private fun firstWritableCalendarId(): Long? =
        runCatching {
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                null,
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        }.getOrNull()

    companion object {
        private const val TAG = "CalendarRepository"
    }
}
