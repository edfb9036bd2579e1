/*
 * Compares the installed package set with the most recent stored snapshot and records new
 * snapshots. Both public methods enumerate the live inventory and map it through
 * SnapshotMapper.fromFacts. computeDiff only reads from the DAO, while takeSnapshot writes a
 * header plus one row per package, prunes old snapshots and reports the count to analytics. The
 * injected clock supplies the snapshot timestamp.
 */
package org.dalbelio.phonesentry.bootdiff

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.SnapshotDao
import org.dalbelio.phonesentry.data.SnapshotEntity
import org.dalbelio.phonesentry.data.SnapshotPackageEntity
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.model.bootdiff.BootDiff
import org.dalbelio.phonesentry.model.bootdiff.SnapshotEntry
import org.dalbelio.phonesentry.model.bootdiff.SnapshotMapper

/**
 * Inventory + persistence orchestration.
 * [computeDiff] reads the live inventory and diffs against the latest
 * persisted snapshot; [takeSnapshot] persists the current state and prunes to
 * [MAX_SNAPSHOTS].
 */
class BootDiffRepository(
    private val inventory: PackageInventory,
    private val snapshotDao: SnapshotDao,
    private val analytics: AnalyticsRecorder,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun computeDiff(): BootDiffResult {
        val current = SnapshotMapper.fromFacts(inventory.enumerate())
        val latest = snapshotDao.latestSnapshot()
        // With no snapshot stored, the diff gets null as its previous side and the result has a
        // null baseline time.
        if (latest == null) {
            // First run: no previous snapshot to diff against.
            return BootDiffResult(BootDiff.compute(null, current), null, current.size)
        }
        // Rebuilds the previous entries from the rows of the latest snapshot, and that snapshot's
        // createdAt is returned as the baseline time.
        val previous = snapshotDao.packagesOf(latest.id).toEntries()
        return BootDiffResult(
            BootDiff.compute(previous, current), latest.createdAt, current.size,
        )
    }

    suspend fun takeSnapshot(): Int {
        val current = SnapshotMapper.fromFacts(inventory.enumerate())
        val header = SnapshotEntity(
            createdAt = clock(), packageCount = current.size,
        )
        snapshotDao.createSnapshot(
            header,
            current.map {
                // The arguments are positional, so their order must match SnapshotPackageEntity's
                // constructor.
                SnapshotPackageEntity(
                    0L, it.packageName, it.enabledSetting,
                    it.isSystem, it.label,
                )
            },
        )
        // Pruning runs after the insert, so the MAX_SNAPSHOTS limit counts the snapshot just
        // written.
        snapshotDao.pruneToMostRecent(MAX_SNAPSHOTS)
        analytics.snapshotTaken(current.size)
        return current.size
    }

    // Copies back the same four fields that takeSnapshot stores, so stored entries and live
    // entries can be compared field for field.
    private fun List<SnapshotPackageEntity>.toEntries(): List<SnapshotEntry> =
        map {
            SnapshotEntry(
                packageName = it.packageName, enabledSetting = it.enabledSetting,
                isSystem = it.isSystem, label = it.label,
            )
        }

    companion object {
        const val MAX_SNAPSHOTS = 10
    }
}
