/*
 * Turns a PermissionSnapshot into a per-type Availability verdict, separately for backup (read)
 * and restore (write), and lists the Android permissions each type needs. readPermissions and
 * writePermissions are fixed tables, and requestablePermissions merges them for a type's request
 * button. forType and restoreAvailability depend only on the type and the snapshot's flags, so
 * their result changes only when a new snapshot is passed.
 */
package org.dalbelio.phonesentry.backup

import android.Manifest
import org.dalbelio.phonesentry.backup.model.BackupDataType

/**
 * Maps the current permission state to a per-type verdict. Contacts/calendar/call log need
 * their runtime permission; SMS needs READ_SMS or the default SMS role. Ledger needs nothing.
 */
object BackupAvailability {
    /** Read permissions a type needs. */
    fun readPermissions(type: BackupDataType): List<String> = when (type) {
        BackupDataType.CONTACTS -> listOf(Manifest.permission.READ_CONTACTS)
        BackupDataType.CALENDAR -> listOf(Manifest.permission.READ_CALENDAR)
        // requestablePermissions removes READ_SMS, so a type button never asks for it, and forType
        // answers NeedsSmsRole instead of NeedsPermission for SMS.
        BackupDataType.SMS -> listOf(Manifest.permission.READ_SMS)
        BackupDataType.CALLS -> listOf(Manifest.permission.READ_CALL_LOG)
        BackupDataType.LEDGER -> emptyList()
    }

    /** Write permissions a type needs to restore. */
    fun writePermissions(type: BackupDataType): List<String> = when (type) {
        BackupDataType.CONTACTS -> listOf(Manifest.permission.WRITE_CONTACTS)
        BackupDataType.CALENDAR -> listOf(Manifest.permission.WRITE_CALENDAR)
        // SMS has no write permission entry, because restoreAvailability gates SMS import on the
        // default SMS role alone.
        BackupDataType.SMS -> emptyList()
        BackupDataType.CALLS -> listOf(Manifest.permission.WRITE_CALL_LOG)
        BackupDataType.LEDGER -> emptyList()
    }

    /** Permissions to request from a type button: union of read+write, without READ_SMS. */
    fun requestablePermissions(type: BackupDataType): List<String> =
        (readPermissions(type) + writePermissions(type)).filterNot { it == Manifest.permission.READ_SMS }.distinct()

    /**
     * Backup-direction verdict: each type checks only its read flag, and a missing flag yields
     * NeedsPermission naming that one permission, not the wider requestablePermissions list.
     * Example: CONTACTS with readContacts false gives NeedsPermission([READ_CONTACTS]) even though
     * the button would also request WRITE_CONTACTS.
     */
    fun forType(type: BackupDataType, snapshot: PermissionSnapshot): Availability = when (type) {
        BackupDataType.CONTACTS -> if (snapshot.readContacts) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.READ_CONTACTS))
        }

        BackupDataType.CALENDAR -> if (snapshot.readCalendar) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.READ_CALENDAR))
        }

        // Either READ_SMS or the default SMS role is enough to read SMS. When neither holds, the
        // verdict is NeedsSmsRole, which matches requestablePermissions leaving READ_SMS out.
        BackupDataType.SMS -> if (snapshot.readSms || snapshot.isDefaultSmsApp) {
            Availability.Available
        } else {
            Availability.NeedsSmsRole
        }

        BackupDataType.CALLS -> if (snapshot.readCallLog) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.READ_CALL_LOG))
        }

        // Ledger is Available in both directions, matching its empty permission lists.
        BackupDataType.LEDGER -> Availability.Available
    }

    /** Restore-direction availability — a type must be writable before its import is offered. */
    fun restoreAvailability(type: BackupDataType, snapshot: PermissionSnapshot): Availability = when (type) {
        BackupDataType.CONTACTS -> if (snapshot.writeContacts) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.WRITE_CONTACTS))
        }

        BackupDataType.CALENDAR -> if (snapshot.writeCalendar) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.WRITE_CALENDAR))
        }

        // Unlike forType, READ_SMS doesn't count here: restoring SMS needs the default SMS role
        // itself.
        BackupDataType.SMS -> if (snapshot.isDefaultSmsApp) {
            Availability.Available
        } else {
            Availability.NeedsSmsRole
        }

        BackupDataType.CALLS -> if (snapshot.writeCallLog) {
            Availability.Available
        } else {
            Availability.NeedsPermission(listOf(Manifest.permission.WRITE_CALL_LOG))
        }

        BackupDataType.LEDGER -> Availability.Available
    }
}
