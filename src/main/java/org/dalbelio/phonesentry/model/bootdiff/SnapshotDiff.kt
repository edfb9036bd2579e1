package org.dalbelio.phonesentry.model.bootdiff

/**
 * Result of diffing the current state against the previous baseline.
 *
 * @property firstRun true when there was no previous baseline; in that
 *   case no diff is available.
 * @property reEnabled packages that were disabled at the baseline and are
 *   now enabled. Ordered by label.
 * @property added packages installed since the baseline.
 * @property removed packages present at the baseline that are now gone.
 * @property unchangedCount packages present in both that fall in neither
 *   of the other buckets; on first run, the size of the current set.
 */
data class SnapshotDiff(
    val firstRun: Boolean,
    val reEnabled: List<SnapshotEntry>,
    val added: List<SnapshotEntry>,
    val removed: List<SnapshotEntry>,
    val unchangedCount: Int,
) {
    /** True when there is something worth notifying/showing. */
    val hasChanges: Boolean
        get() = reEnabled.isNotEmpty() || added.isNotEmpty() || removed.isNotEmpty()

    companion object {
        // On first run hasChanges is always false. unchangedCount holds the whole current set
        // rather than packages present in both.
        fun firstRun(baselineCount: Int) = SnapshotDiff(
            firstRun = true,
            reEnabled = emptyList(),
            added = emptyList(),
            removed = emptyList(),
            unchangedCount = baselineCount,
        )
    }
}
