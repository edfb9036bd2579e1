package org.dalbelio.phonesentry.update

/** Whether a check surfaced a newer release. */
sealed interface UpdateCheckOutcome {
    /** A valid, newer release is available. */
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateCheckOutcome

    /** Already on the newest release — nothing to do. */
    data object UpToDate : UpdateCheckOutcome

    /** The check failed. */
    data object Failed : UpdateCheckOutcome

    /** The device could not reach the network at the moment of the check; kept apart from [Failed]. */
    data object Offline : UpdateCheckOutcome
}
