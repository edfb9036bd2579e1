package org.dalbelio.phonesentry.safety

/** Result of an apply operation. */
sealed interface ApplyOutcome {
    /** Capture could not complete; carries the named failures. */
    data class CaptureIncomplete(val failures: List<RollbackRecord.CaptureFailure>) : ApplyOutcome

    /** Packages applied and failed under the given manifest. */
    data class Applied(
        val manifestId: String,
        val appliedPackages: List<String>,
        val failedPackages: List<String>,
    ) : ApplyOutcome

    /** Apply was blocked because the required privilege was not available. */
    data object BlockedNoPrivilege : ApplyOutcome

    /** An unexpected failure, with the manifest id if one exists. */
    data class Failed(val manifestId: String?, val message: String) : ApplyOutcome
}
