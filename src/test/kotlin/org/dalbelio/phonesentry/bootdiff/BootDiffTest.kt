/*
 * Checks BootDiff.compute, which compares the previous snapshot of package settings with the
 * current one. It sorts packages into re-enabled, added, removed and unchanged.
 */
package org.dalbelio.phonesentry.bootdiff

import org.dalbelio.phonesentry.model.bootdiff.BootDiff
import org.dalbelio.phonesentry.model.bootdiff.SnapshotEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BootDiffTest {
    private fun entry(pkg: String, setting: Int, label: String = pkg) = SnapshotEntry(pkg, setting, false, label)

    @Test
    fun reportsReEnabledAddedAndRemovedOnly() {
        // Packages a and b move to settings 0 and 1 and count as re-enabled. Packages c and e also
        // change, both to 2, yet count as unchanged, which gives the count of 2.
        val previous = listOf(
            entry("a.user.off", 3), entry("b.off", 2), entry("c.on", 1), entry("d.gone", 0), entry("e.still.off", 3),
        )
        val current = listOf(
            entry("a.user.off", 0), entry("b.off", 1), entry("c.on", 2), entry("e.still.off", 2),
            entry("z.new", 1, "Alpha"), entry("y.new", 1, "beta"),
        )
        val diff = BootDiff.compute(previous, current)
        assertEquals(false, diff.firstRun)
        assertEquals(listOf("a.user.off", "b.off"), diff.reEnabled.map { it.packageName })
        // Newly disabled and still-disabled packages are unchanged; added sorts by label, ignoring case.
        assertEquals(listOf("z.new", "y.new"), diff.added.map { it.packageName })
        assertEquals(listOf("d.gone"), diff.removed.map { it.packageName })
        assertEquals(2, diff.unchangedCount)
        assertTrue(diff.hasChanges)
    }

    @Test
    fun noBaselineIsFirstRun() {
        // The duplicate a is counted once, giving two unchanged; null and an empty list both mean
        // there is no baseline.
        val current = listOf(entry("a", 1), entry("b", 3), entry("a", 2))
        for (previous in listOf(null, emptyList<SnapshotEntry>())) {
            val diff = BootDiff.compute(previous, current)
            assertTrue(diff.firstRun && !diff.hasChanges)
            assertEquals(2, diff.unchangedCount)
        }
    }
}
