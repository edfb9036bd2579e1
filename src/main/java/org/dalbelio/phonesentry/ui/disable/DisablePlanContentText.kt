/*
 * Supplies the fixed wording for the staged disable screen as compile-time constants, along with
 * three small functions that build text from numbers or from a message passed in. The object holds
 * no state, so any member can be read in any order by any caller.
 */
package org.dalbelio.phonesentry.ui.disable

/**
 * Plain-language copy for the staged disable plan screen.
 */
object DisablePlanContentText {
    const val TITLE = "Disable bloatware (staged)"

    const val SUBTITLE =
        "Pick the packages to disable. Every change is recorded so it can be undone, and you must confirm your phone still works afterwards. Nothing boot-critical can be picked."

    /**
     * Built from two literals joined with +, which Kotlin folds at compile time, so it stays a
     * valid const val.
     */
    const val EMPTY = "Nothing is eligible to disable right now. Only packages classified SAFE or " +
        "CAUTION can be staged; boot-critical and risky packages are never selectable here."

    const val LOADING = "Reading installed packages..."

    /**
     * Places both counts into the sentence as given, with no check that effective is at most
     * total: effective 3 and total 5 give "3 of 5 selected will be disabled."
     */
    fun selectedCount(effective: Int, total: Int): String =
        "$effective of $total selected will be disabled."

    const val SELECTED_NONE = "No packages selected."

    const val CAUTION_CARD_TITLE = "Needs a closer look"

    const val CAUTION_ACK = "I understand this is a CAUTION package and disabling it may affect " +
        "something I use."

    const val REVIEW_CARD_TITLE = "Selected to disable"

    /**
     * Passes the message through unchanged, so the wording a failure shows comes entirely from
     * whoever builds the message.
     */
    fun failed(message: String): String = message

    const val SHIZUKU_BLOCKED_TITLE = "Shizuku is not ready"
    const val SHIZUKU_BLOCKED_BODY =
        "Disabling needs Shizuku running and permitted. Start Shizuku, grant this app permission, " +
            "then come back. Nothing can be changed until then."

    const val PENDING_TITLE = "Check your phone now"
    const val PENDING_BODY =
        "The selected packages were disabled. Use your phone for a moment — open the launcher, " +
            "the camera, make sure it still works. Then choose Keep changes, or Undo all to restore " +
            "everything to how it was."

    const val PENDING_PAST_DEADLINE =
        "You left changes unconfirmed past the time limit. If anything seems wrong, Undo all now."

    const val CONFIRMED = "Changes kept. You can disable more packages any time."
    const val REVERTED = "All changes were undone. Every package is back to how it was."

    // Mentions the packages that could not be disabled only when there are any.
    fun disabledSummary(count: Int, failed: Int): String =
        if (failed > 0) {
            "$count package(s) disabled. $failed could not be disabled and were left unchanged."
        } else {
            "$count package(s) disabled."
        }

    /**
     * Names the typed word DISABLE, as CONFIRM_BODY does, so if the required word changes, both
     * strings must change with it.
     */
    const val CONFIRM_FIELD_LABEL = "Type DISABLE to confirm"

    const val CONFIRM_TITLE = "Disable these packages?"
    const val CONFIRM_BODY =
        "This will disable the selected packages for the current user. A recovery script is saved " +
            "first, and you can undo from the next screen. To continue, type DISABLE below."

    const val CONFIRM_APPLY_BUTTON = "Disable now"
    const val CONFIRM_CANCEL_BUTTON = "Cancel"
    const val UNDO_BUTTON = "Undo all"
    const val KEEP_BUTTON = "Keep changes"
    const val OPEN_SHIZUKU_BUTTON = "Open Shizuku status"

    const val APPLY_BUTTON = "Review and disable"

    const val APPLYING = "Disabling packages..."

    /**
     * Like the other multi-part texts, it is joined from literals only, so it remains a single
     * compile-time constant.
     */
    const val BOOTLOOP_NOTE = "Important: this in-app undo only works while your phone still " +
        "starts and runs this app. It cannot fix a phone that will not finish starting up. If that " +
        "happens, restart Shizuku after a reboot and undo here, or run the recovery script saved to " +
        "this app's folder from a computer with adb. Safe Mode does not re-enable disabled packages."
}
