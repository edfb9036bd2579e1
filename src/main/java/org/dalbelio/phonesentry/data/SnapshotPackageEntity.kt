package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One package's state within a snapshot.
 *
 * The composite primary key [(snapshotId, packageName)] lets each snapshot store one row per
 * package without ever overwriting another snapshot's rows.
 */
@Entity(
    tableName = "snapshot_package",
    primaryKeys = ["snapshot_id", "package_name"],
)
/**
 * No foreign key is declared, so deleting a snapshot row leaves its package rows until
 * deleteOldPackages removes them.
 */
data class SnapshotPackageEntity(
    @ColumnInfo(name = "snapshot_id") val snapshotId: Long,
    @ColumnInfo(name = "package_name") val packageName: String,
    /** Enabled setting of the package at this snapshot. */
    @ColumnInfo(name = "enabled_setting") val enabledSetting: Int,
    /** Whether the package was a system app at snapshot time. */
    @ColumnInfo(name = "is_system") val isSystem: Boolean,
    @ColumnInfo(name = "label") val label: String,
)
