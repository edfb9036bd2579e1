package org.dalbelio.phonesentry.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One recorded analytics event; the id is assigned by SQLite on insert.
 */
@Entity(tableName = "analytics_event")
data class AnalyticsEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "event_name") val eventName: String,
    /** Time the event was recorded, epoch ms. */
    @ColumnInfo(name = "occurred_at") val createdAtEpochMillis: Long,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "screen_route") val screenRoute: String?,
    @ColumnInfo(name = "feature_id") val featureId: String?,
    @ColumnInfo(name = "context_json") val contextJson: String?,
)
