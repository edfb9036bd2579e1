package org.dalbelio.phonesentry.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnalyticsDao {

    /**
     * Returns the SQLite row id of the inserted event.
     */
    @Insert
    suspend fun insert(event: AnalyticsEventEntity): Long

    /**
     * Newest first, at most limit rows (default 100); the flow emits again after every change to
     * analytics_event.
     */
    @Query("SELECT * FROM analytics_event ORDER BY occurred_at DESC LIMIT :limit")
    fun recent(limit: Int = 100): Flow<List<AnalyticsEventEntity>>

    @Query("SELECT COUNT(*) FROM analytics_event")
    suspend fun count(): Int

    /** Returns the most-recent occurred_at (epoch ms) for a given event name, or 0 if none. */
    @Query("SELECT COALESCE(MAX(occurred_at), 0) FROM analytics_event WHERE event = :eventName")
    suspend fun latestOccurrenceOf(eventName: String): Long

    /**
     * Deletes all events that occurred before [cutoff].
     *
     * Returns the number of rows deleted (0 = nothing old enough to purge yet).
     */
    @Query("DELETE FROM analytics_event WHERE occurred_at < :cutoff")
    suspend fun purgeOlderThan(cutoff: Long): Int
}
