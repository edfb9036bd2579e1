package org.dalbelio.phonesentry.ui.backup

import org.dalbelio.phonesentry.backup.Availability
import org.dalbelio.phonesentry.backup.model.BackupDataType

/**
 * All user-facing copy for the Backup & restore screen, kept out of the
 * composables so the copy is reviewable in one place.
 */
object BackupContent {
    const val TITLE = "Backup & restore"

    /** Opening line. States the user-visible outcome rather than the mechanism. */
    const val SUBTITLE =
        "Save your contacts, calendar, messages, call log and this app's " +
            "debloat decisions to a folder you choose, so you can move them " +
            "off the phone and restore them later. Nothing leaves the phone " +
            "unless you pick a destination."

    const val INCLUDE_HEADING = "Choose what to include"

    /**
     * This exact text is quoted inside NO_DESTINATION_HINT, so change both together.
     */
    const val BACKUP_BUTTON = "Back up..."
    const val BACKING_UP = "Backing up..."
    const val BACKUP_DONE_TITLE = "Backup complete"

    const val RESTORE_BUTTON = "Restore..."
    const val RESTORING = "Restoring..."
    const val RESTORE_DONE_TITLE = "Restore complete"

    const val GRANT_BUTTON = "Grant permission"

    const val RESTORE_PREVIEW_TITLE = "Restore from this backup?"

    /** Preview body copy. States the outcome: existing records are kept and a re-run is safe. */
    const val RESTORE_PREVIEW_BODY =
        "Existing records are kept — only items not already on this phone " +
            "are added, so restoring the same backup twice is safe."

    const val RESTORE_CONFIRM_BUTTON = "Restore selected"
    const val RESTORE_CANCEL_BUTTON = "Cancel"

    /** Hint on where backups go. */
    const val NO_DESTINATION_HINT =
        "Tap \"Back up...\" and pick a folder (for example Downloads). " +
            "Each backup goes into its own timestamped folder with a " +
            "manifest listing what's inside."

    const val DONE_DISMISS = "Done"
    const val WORKING = "Working..."

    /** Asks the user to make this app the default SMS app. */
    const val SMS_ROLE_BUTTON = "Make default SMS app"

    /**
     * Why the user needs to make this app the default SMS app, shown beside
     * [SMS_ROLE_BUTTON].
     */
    const val SMS_ROLE_EXPLAINER =
        "Reading text messages needs this app to be your default SMS app " +
            "(or to have been given SMS access when installed). Writing messages back when " +
            "restoring always needs it to be the default SMS app — you can switch it back to " +
            "your usual app straight afterwards."

    /**
     * Returns [type]'s own label; exists to keep the call pattern parallel to
     * [description] and [availabilityLabel].
     */
    fun label(type: BackupDataType): String = type.label

    /** Keyed off [BackupDataType] rather than its label. */
    fun description(type: BackupDataType): String = when (type) {
        // No else branch, so a new BackupDataType value won't compile until it gets a description
        // here.
        BackupDataType.CONTACTS -> "Names, numbers and emails, saved as a standard vCard (.vcf)."
        BackupDataType.CALENDAR -> "Events saved as a standard iCalendar (.ics)."
        BackupDataType.SMS -> "Text messages, saved in the widely-used SMS Backup & Restore XML format."
        BackupDataType.CALLS -> "Call history, saved in the SMS Backup & Restore XML format."
        BackupDataType.LEDGER -> "This app's own record of which apps you disabled, saved as JSON."
    }

    /** A count of -1 means the count couldn't be determined. */
    fun countLine(count: Int, available: Boolean): String = when {
        // Checked before the count, so a type without access never shows a number, not even -1 or
        // a real count.
        !available -> "Count unavailable until access is granted"
        // -1 is the sentinel for a count that couldn't be read; 0 falls through to "0 items".
        count == -1 -> "Count unavailable"
        // Only exactly one item is singular; every other count, including 0, takes "items".
        count == 1 -> "1 item"
        else -> "$count items"
    }

    /**
     * Exhaustive `when` over [Availability], so every availability state
     * gets a label.
     */
    fun availabilityLabel(availability: Availability): String = when (availability) {
        // Object states match by equality; NeedsPermission and Unsupported are matched with `is`
        // because they are types, not single values.
        Availability.Available -> "Ready"
        is Availability.NeedsPermission -> "Needs permission"
        Availability.NeedsSmsRole -> "Needs SMS role"
        // Distinct from NeedsSmsRole: INSTALL_BLOCKED_EXPLAINER says this cannot be enabled now,
        // so granting the role won't clear it.
        Availability.BlockedByInstallMethod -> "Blocked at install"
        is Availability.Unsupported -> "Unavailable"
    }

    /** Shown when SMS access was blocked by the way the app was installed. */
    const val INSTALL_BLOCKED_EXPLAINER =
        "SMS access was locked when this app was installed and can't be turned on now. " +
            "Reinstall the app the documented way to enable it."
}
