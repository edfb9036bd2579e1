package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A captured state of every application's enabled/disabled state at a point in time.
 * One row per snapshot.
 */
@Entity(tableName = "snapshot")
data class SnapshotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Time the snapshot was taken. */
    @ColumnInfo(name = "created_at") val createdAt: Long,
    /** Number of packages captured in this snapshot. */
    @ColumnInfo(name = "package_count") val packageCount: Int,
)
