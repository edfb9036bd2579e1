package org.dalbelio.phonesentry.ui.auditor

import org.dalbelio.phonesentry.model.auditor.PermissionGroup

/**
 * Every user-facing string on the permission auditor, kept in one place so a string is never
 * duplicated.
 */
object PermissionAuditContent {

    /** The title shown at the top of the audit screen. */
    const val TITLE = "Permission auditor"

    /** The dashboard action row that opens it. */
    const val DASHBOARD_ACTION = "Permission auditor"

    /** The one-line promise under the title. */
    const val SUBTITLE =
        "Which apps hold sensitive permissions right now. Reading this needs no special access; " +
            "revoking a permission needs Shizuku."

    /** Toggle label: the per-app view. */
    const val BY_APP = "By app"

    /** Toggle label: the per-permission view. */
    const val BY_PERMISSION = "By permission"

    /** The summary line, with singular/plural and a none-unexpected case. */
    fun summary(appCount: Int, surprisingCount: Int): String {
        // Only exactly 1 takes the singular. Zero and negative counts read as plural, e.g. "0 apps
        // hold".
        val apps = if (appCount == 1) "1 app holds" else "$appCount apps hold"
        // Zero gets its own reassuring wording instead of "0 look unexpected". Negative counts
        // fall through to the plural branch.
        val surprising = when {
            surprisingCount == 0 -> "nothing looks out of place"
            surprisingCount == 1 -> "1 looks unexpected"
            else -> "$surprisingCount look unexpected"
        }
        // For example, summary(3, 1) gives "3 apps hold a sensitive permission; 1 looks
        // unexpected." and summary(1, 0) gives "1 app holds a sensitive permission; nothing looks
        // out of place."
        return "$apps a sensitive permission; $surprising."
    }

    /** Badge label for an unexpected app row. */
    const val SURPRISING_LABEL = "Unexpected"

    /** Badge label for a system app. */
    const val SYSTEM_LABEL = "System"

    /** Badge label for a disabled app. */
    const val DISABLED_LABEL = "Disabled"

    /** The revoke affordance on a granted row. */
    const val REVOKE = "Revoke"

    /** A per-permission group's holder count, singular/plural. */
    fun holderCount(count: Int): String = if (count == 1) "1 app" else "$count apps"

    /** The copy shown in place of revoke without Shizuku. */
    const val SHIZUKU_TO_REVOKE =
        "Connect Shizuku to revoke a permission. Until then this screen is read-only (audit only)."

    /** The empty state, when no app holds any sensitive permission. */
    const val EMPTY = "No app on this device holds a sensitive permission."

    // ---- Confirm-revoke dialog. ----------------------------------------------------------------

    const val REVOKE_DIALOG_TITLE = "Revoke this permission?"

    /** The body names the exact app and the exact permission group. */
    fun revokeDialogBody(label: String, group: PermissionGroup): String =
        "Take ${group.displayName} away from \"$label\"?"

    /** The tradeoff of revoking, stated in the dialog. */
    const val REVOKE_DIALOG_HONEST_NOTE =
        "Some apps re-request a permission the next time you open them, and a few misbehave when " +
            "a permission is taken away. You can always grant it again in Android Settings."

    /** The confirm button. */
    const val REVOKE_CONFIRM = "Revoke"

    /** The cancel button. */
    const val REVOKE_CANCEL = "Cancel"
}
