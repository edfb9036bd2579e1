package org.dalbelio.phonesentry.ui.disable

/**
 * The phases of the staged disable workflow:
 *  - [Loading] — first read in progress.
 *  - [Review]  — the candidate list.
 *  - [Applying]; [PendingConfirmation] is the keep-or-undo state; [Confirmed] and [Reverted] are
 *    the terminal states; [Failed] carries an error message.
 */
sealed interface DisablePhase {
    data object Loading : DisablePhase
    data object Review : DisablePhase
    data object Applying : DisablePhase
    data object PendingConfirmation : DisablePhase
    data object Confirmed : DisablePhase
    data object Reverted : DisablePhase
    /**
     * Failed is the only phase that holds data, so two Failed values are equal only when their
     * messages match.
     */
    data class Failed(val message: String) : DisablePhase
}
