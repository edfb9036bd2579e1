/*
 * Room data access for the advisory table, which holds at most one row per package name; get
 * returns null when that package has no row.
 */
package org.dalbelio.phonesentry.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AdvisoryDao {
    /**
     * Updates the row when its package name already exists, otherwise inserts it.
     */
    @Upsert suspend fun upsert(advisory: AdvisoryEntity)

    @Query("SELECT * FROM advisory WHERE package_name = :packageName")
    suspend fun get(packageName: String): AdvisoryEntity?

    @Query("SELECT * FROM advisory WHERE package_name = :packageName")
    fun observe(packageName: String): Flow<AdvisoryEntity?>

    @Query("SELECT COUNT(*) FROM advisory")
    suspend fun count(): Int

    @Query("DELETE FROM advisory WHERE package_name = :packageName")
    suspend fun delete(packageName: String)

    @Query("DELETE FROM advisory")
    suspend fun clear()
}
