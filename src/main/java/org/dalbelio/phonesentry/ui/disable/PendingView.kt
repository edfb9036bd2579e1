package org.dalbelio.phonesentry.ui.disable

/**
 * A pending checkpoint surfaced on the review screen.
 *
 * @param manifestId The pending manifest's id.
 * @param disabledPackages Packages this run has disabled so far.
 * @param failedPackages Packages whose disable failed.
 * @param pastDeadline Whether the deadline has elapsed.
 */
data class PendingView(
    val manifestId: String,
    val disabledPackages: List<String>,
    val failedPackages: List<String>,
    val pastDeadline: Boolean,
)
