/*
 * Room data access for rollback bookkeeping: an operation row in pending_operation keyed by
 * manifest id, with its per-package rows in pending_change. createOperation writes both together;
 * callers then advance the operation with updateState and tick off each package with markApplied.
 * Queries treat an operation as active while its state is APPLYING, AWAITING_CONFIRM or PARTIAL,
 * and pick the newest by created_at when several qualify.
 */
package org.dalbelio.phonesentry.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface RollbackDao {
    /**
     * Emits the newest active operation, or null when none is active, and emits again whenever the
     * queried table changes; the suspend version below reads the same row once.
     */
    @Query("SELECT * FROM pending_operation WHERE state IN ('APPLYING', 'AWAITING_CONFIRM', 'PARTIAL') ORDER BY created_at DESC LIMIT 1")
    fun observeActiveOperation(): Flow<PendingOperationEntity?>

    @Query("SELECT * FROM pending_operation WHERE state IN ('APPLYING', 'AWAITING_CONFIRM', 'PARTIAL') ORDER BY created_at DESC LIMIT 1")
    suspend fun activeOperation(): PendingOperationEntity?

    @Query("SELECT * FROM pending_operation WHERE manifest_id = :manifestId LIMIT 1")
    suspend fun operation(manifestId: String): PendingOperationEntity?

    @Query("SELECT * FROM pending_operation ORDER BY created_at DESC")
    suspend fun allOperations(): List<PendingOperationEntity>

    @Query("SELECT * FROM pending_change WHERE manifest_id = :manifestId ORDER BY package_name ASC")
    suspend fun changes(manifestId: String): List<PendingChangeEntity>

    @Query("SELECT * FROM pending_change ORDER BY manifest_id ASC, package_name ASC")
    suspend fun allChanges(): List<PendingChangeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperation(operation: PendingOperationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChanges(changes: List<PendingChangeEntity>)

    /**
     * Runs both inserts in one transaction, so a failure in either leaves neither the operation
     * nor its changes stored.
     */
    @Transaction
    suspend fun createOperation(
        operation: PendingOperationEntity,
        changes: List<PendingChangeEntity>,
    ) {
        insertOperation(operation)
        insertChanges(changes)
    }

    @Query("UPDATE pending_operation SET state = :state, updated_at = :updatedAt WHERE manifest_id = :manifestId")
    suspend fun updateState(manifestId: String, state: String, updatedAt: Long)

    @Query("UPDATE pending_change SET applied = :applied WHERE manifest_id = :manifestId AND package_name = :packageName")
    suspend fun markApplied(manifestId: String, packageName: String, applied: Boolean)
}
