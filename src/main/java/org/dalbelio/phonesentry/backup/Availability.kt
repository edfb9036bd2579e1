package org.dalbelio.phonesentry.backup

/**
 * Availability of a data type for backup or restore. The UI maps
 * `NeedsPermission`/`NeedsSmsRole` to a contextual request.
 */
sealed interface Availability {
    /** The type can be used now. */
    data object Available : Availability

    /** The needed runtime permissions aren't granted; [permissions] are the ones a request must cover. */
    data class NeedsPermission(val permissions: List<String>) : Availability

    /** SMS only: the app must hold the default SMS role. */
    data object NeedsSmsRole : Availability

    /** The type can't be used on this build/device, for the given [reason]. */
    data class Unsupported(val reason: String) : Availability

    /** The type is blocked by the way the app was installed. */
    data object BlockedByInstallMethod : Availability
}
