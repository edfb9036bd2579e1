package org.dalbelio.phonesentry.safety

/** Result of restoring a pending manifest from the prior-state delta. */
sealed interface RollbackOutcome {

    /**
     * Rollback ran for this manifest; packages are split into restored and failed.
     */
    data class Reverted(
        val manifestId: String,
        val restoredPackages: List<String>,
        val failedPackages: List<String>,
    ) : RollbackOutcome

    /**
     * No pending manifest matches the id.
     */
    data object NotFound : RollbackOutcome

    /** Rollback could not run for lack of privilege. */
    data object BlockedNoPrivilege : RollbackOutcome
}
