package org.dalbelio.phonesentry.bootdiff

import org.dalbelio.phonesentry.model.bootdiff.SnapshotDiff

/**
 * Result of comparing the stored package snapshot against the current package set.
 */
data class BootDiffResult(
    /** The computed differences between the stored and current package sets. */
    val diff: SnapshotDiff,
    /** Wall-clock ms of the most recent stored snapshot, or null if none. */
    val lastSnapshotAt: Long?,
    /** Current package count. */
    val currentPackageCount: Int,
)
