/*
 * Room row for pending_change, holding per manifest and package the prior and target enabled
 * settings, an applied flag stored as INTEGER, and a tier string.
 */
package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key permits only one row per package within each manifest id.
 */
@Entity(
    tableName = "pending_change",
    primaryKeys = ["manifest_id", "package_name"]
)
data class PendingChangeEntity(
    @ColumnInfo(name = "manifest_id")
    val manifestId: String,
    @ColumnInfo(name = "package_name")
    val packageName: String,
    @ColumnInfo(name = "prior_enabled_setting")
    val priorEnabledSetting: Int,
    @ColumnInfo(name = "target_enabled_setting")
    val targetEnabledSetting: Int,
    val applied: Boolean,
    val tier: String
)
