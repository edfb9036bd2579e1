package org.dalbelio.phonesentry.safety

/**
 * Pure finite state machine for the staged-disable lifecycle. Callers use [transition] and only
 * proceed on [TransitionResult.Moved]. Backed by [ManifestState]; no Android framework.
 */
object StagedDisableStateMachine {

    fun isTerminal(state: ManifestState): Boolean = state in TERMINAL

    fun transition(from: ManifestState, event: StagedDisableEvent): TransitionResult {
        // The when has no else branch over ManifestState, so a new state will not compile until it
        // is handled here.
        val next = when (from) {
            ManifestState.STAGED -> when (event) {
                StagedDisableEvent.APPLY -> ManifestState.APPLYING
                else -> null
            }
            ManifestState.APPLYING -> when (event) {
                StagedDisableEvent.APPLY_COMPLETE -> ManifestState.PENDING_CONFIRMATION
                StagedDisableEvent.APPLY_FAILED -> ManifestState.FAILED
                // A rollback may interrupt an apply in progress and ends in REVERTED, not FAILED.
                StagedDisableEvent.ROLLBACK -> ManifestState.REVERTED
                else -> null
            }
            ManifestState.PENDING_CONFIRMATION -> when (event) {
                StagedDisableEvent.CONFIRM -> ManifestState.CONFIRMED
                StagedDisableEvent.ROLLBACK -> ManifestState.REVERTED
                else -> null
            }
            // Terminal states accept no events.
            ManifestState.CONFIRMED,
            ManifestState.REVERTED,
            ManifestState.FAILED,
            -> null
        }
        // A null next means no edge exists. For example, STAGED with CONFIRM yields
        // IllegalTransition(STAGED, CONFIRM), and no state changes.
        return next?.let { TransitionResult.Moved(it) }
            ?: TransitionResult.IllegalTransition(from, event)
    }

    /** Non-terminal lifecycle states: the manifest is still pending. */
    val NON_TERMINAL: Set<ManifestState> = setOf(
        ManifestState.STAGED,
        ManifestState.APPLYING,
        ManifestState.PENDING_CONFIRMATION,
    )

    /** Terminal states: the run has ended and accepts no further events. */
    val TERMINAL: Set<ManifestState> = setOf(
        ManifestState.CONFIRMED,
        ManifestState.REVERTED,
        ManifestState.FAILED,
    )
}
