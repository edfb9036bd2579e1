package org.dalbelio.phonesentry.safety

/**
 * Pure logic deciding what, if anything, should be surfaced about a pending disable operation.
 *
 * Advisory only: this never reverts anything. It tells the caller whether the confirmation window
 * is still open (offer a Confirm/Rollback choice) or has elapsed (recommend revert as a prompt).
 * Takes the operation summary and `now` as inputs so it has no Android or clock dependency.
 */
object RollbackWatchdog {

    /**
     * Minimal, framework-free view of an operation for watchdog purposes, with the confirm
     * deadline in epoch milliseconds.
     */
    data class OperationSummary(
        val manifestId: String,
        val state: ManifestState,
        val confirmDeadlineAt: Long,
    )

    sealed interface Decision {
        /** Nothing to surface: no operation, or its run already reached a terminal state. */
        data object None : Decision
        /** Window still open: prompt the user to confirm or roll back. */
        data class OfferConfirmation(val manifestId: String) : Decision
        /** Window elapsed without confirmation: recommend a rollback (a prompt only). */
        data class RecommendRevert(val manifestId: String) : Decision
    }

    /**
     * STAGED and APPLYING are non-terminal too, so they also get OfferConfirmation before the
     * deadline.
     */
    fun evaluate(operation: OperationSummary?, nowEpochMs: Long): Decision {
        if (operation == null) return Decision.None
        // Terminal state is checked before time, so a finished run past its deadline yields None,
        // never a revert prompt.
        if (StagedDisableStateMachine.isTerminal(operation.state)) return Decision.None
        // The deadline itself counts as elapsed. With a deadline of 1000, now=999 offers
        // confirmation and now=1000 recommends revert.
        return if (nowEpochMs >= operation.confirmDeadlineAt) {
            Decision.RecommendRevert(operation.manifestId)
        } else {
            Decision.OfferConfirmation(operation.manifestId)
        }
    }
}
