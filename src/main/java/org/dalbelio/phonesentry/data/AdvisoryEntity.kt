package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Advisory for a single package as stored in the local DB, keyed by package name.
 */
@Entity(tableName = "advisory")
data class AdvisoryEntity(
    @PrimaryKey @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "model_id") val modelId: String,
    @ColumnInfo(name = "ai_tier") val aiTier: String,
    val confidence: Float,
    val rationale: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
