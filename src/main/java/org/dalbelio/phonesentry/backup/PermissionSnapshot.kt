package org.dalbelio.phonesentry.backup

/**
 * Snapshot of which contacts, calendar, SMS and call log permissions are granted,
 * and whether this app is the default SMS app.
 */
data class PermissionSnapshot(
    val readContacts: Boolean = false,
    val writeContacts: Boolean = false,
    val readCalendar: Boolean = false,
    val writeCalendar: Boolean = false,
    val readSms: Boolean = false,
    val readCallLog: Boolean = false,
    val writeCallLog: Boolean = false,
    val isDefaultSmsApp: Boolean = false
)
