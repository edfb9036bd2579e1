package org.dalbelio.phonesentry.backup.model

/**
 * One calendar event. Times are epoch millis; for an all-day event they are UTC midnights.
 * Dedup keys use only the [uid].
 */
data class CalendarEvent(
    val uid: String,
    val summary: String,
    val description: String,
    val location: String,
    val startMillis: Long,
    val endMillis: Long,
    val allDay: Boolean,
)
