/*
 * Room data access for snapshots: a header row in snapshot and its package rows in
 * snapshot_package, linked by snapshot_id. createSnapshot stores both in one transaction,
 * latestSnapshot and packagesOf read them back, and pruneToMostRecent trims history to the newest
 * snapshots by taken_at_epoch_ms.
 */
package org.dalbelio.phonesentry.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SnapshotDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSnapshot(header: SnapshotEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPackages(packages: List<SnapshotPackageEntity>)

    @Transaction
    suspend fun createSnapshot(
        header: SnapshotEntity,
        packages: List<SnapshotPackageEntity>,
    ): Long {
        // Room returns the rowid of the newly inserted header, which the package rows then carry.
        val id = insertSnapshot(header)
        // Point every package row at the id of the freshly inserted snapshot.
        insertPackages(packages.map { it.copy(snapshotId = id) })
        return id
    }

    @Query("SELECT * FROM snapshot ORDER BY taken_at_epoch_ms DESC LIMIT 1")
    suspend fun latestSnapshot(): SnapshotEntity?

    @Query("SELECT * FROM snapshot_package WHERE snapshot_id = :snapshotId ORDER BY package_name ASC")
    suspend fun packagesOf(snapshotId: Long): List<SnapshotPackageEntity>

    @Query("SELECT * FROM snapshot ORDER BY taken_at_epoch_ms DESC")
    suspend fun allSnapshots(): List<SnapshotEntity>

    @Query("SELECT COUNT(*) FROM snapshot")
    suspend fun snapshotCount(): Int

    @Query("DELETE FROM snapshot_package WHERE snapshot_id NOT IN (SELECT id FROM snapshot ORDER BY taken_at_epoch_ms DESC LIMIT :keep)")
    suspend fun deleteOldPackages(keep: Int)

    @Query("DELETE FROM snapshot WHERE id NOT IN (SELECT id FROM snapshot ORDER BY taken_at_epoch_ms DESC LIMIT :keep)")
    suspend fun deleteOldSnapshots(keep: Int)

    @Transaction
    suspend fun pruneToMostRecent(keep: Int) {
        // Both deletes rank headers by taken_at_epoch_ms with the same limit, so packages survive
        // exactly for the kept headers; with 5 snapshots and keep 3, the two oldest headers and
        // their packages are removed, and keep 0 removes everything.
        deleteOldPackages(keep)
        deleteOldSnapshots(keep)
    }
}
