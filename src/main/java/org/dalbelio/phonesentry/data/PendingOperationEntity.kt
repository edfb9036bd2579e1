/*
 * Defines the pending_operation table, with one row per manifest id. Each row holds a state string
 * plus creation time, last-update time and confirmation deadline, all stored as longs.
 */
package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_operation")
data class PendingOperationEntity(
    @PrimaryKey @ColumnInfo(name = "manifest_id") val manifestId: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "state") val state: String,
    @ColumnInfo(name = "confirm_deadline_at") val confirmDeadlineAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
