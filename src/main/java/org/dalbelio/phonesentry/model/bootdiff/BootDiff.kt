package org.dalbelio.phonesentry.model.bootdiff

/**
 * Pure diff between the previous and the current [SnapshotEntry] sets.
 *
 * Stateless and Android-agnostic. The result separates three buckets:
 *
 *  - [SnapshotDiff.reEnabled]: a package present in the previous
 *    baseline that was disabled there and is now enabled.
 *  - [SnapshotDiff.added]: a package that was not in the previous
 *    baseline at all.
 *  - [SnapshotDiff.removed]: a package in the previous baseline that is
 *    gone now.
 *
 * Any other package present in both lands in none of the three and only
 * bumps the unchanged counter.
 */
object BootDiff {

    /**
     * Diff [current] against [previous]. [previous] null or empty is the
     * bootstrap path: nothing can be compared against an empty baseline,
     * so a first-run result is reported.
     */
    fun compute(
        previous: List<SnapshotEntry>?,
        current: List<SnapshotEntry>,
    ): SnapshotDiff {
        // Dedupe by package; the last entry for a package wins.
        val currentByPkg = current.associateBy { it.packageName }

        // The baseline count is the deduplicated current size, so duplicate rows are counted once.
        if (previous.isNullOrEmpty()) {
            return SnapshotDiff.firstRun(baselineCount = currentByPkg.size)
        }

        // The previous list is deduplicated the same way, so the last entry per package is the one
        // compared.
        val previousByPkg = previous.associateBy { it.packageName }

        val reEnabled = ArrayList<SnapshotEntry>()
        val added = ArrayList<SnapshotEntry>()
        var unchanged = 0

        for ((pkg, now) in currentByPkg) {
            val then = previousByPkg[pkg]
            when {
                then == null -> added += now
                // Only a disabled-to-enabled change is reported. Enabled-to-disabled and unchanged
                // states both fall through to the unchanged count.
                then.isUserDisabled && now.isEffectivelyEnabled -> reEnabled += now
                else -> unchanged++
            }
        }

        val removed = previousByPkg.values
            .filterNot { currentByPkg.containsKey(it.packageName) }

        return SnapshotDiff(
            firstRun = false,
            reEnabled = reEnabled.sortedWith(ENTRY_ORDER),
            added = added.sortedWith(ENTRY_ORDER),
            removed = removed.sortedWith(ENTRY_ORDER),
            unchangedCount = unchanged,
        )
    }

    /**
     * Labels are compared case-insensitively. The package name breaks ties, so equal labels still
     * sort the same way on every run.
     */
    private val ENTRY_ORDER =
        compareBy<SnapshotEntry> { it.label.lowercase() }
            .thenBy { it.packageName }
}
