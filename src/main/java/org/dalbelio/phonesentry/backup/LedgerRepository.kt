/*
 * Converts the rollback ledger between Room rows, read through RollbackDao, and the
 * LedgerOperation and LedgerChange models used for backup. read joins stored changes onto their
 * operations by manifestId, and write splits each operation back into one operation row plus its
 * change rows. Each method catches any Throwable and returns a fallback value instead of throwing.
 */
package org.dalbelio.phonesentry.backup

import android.util.Log
import org.dalbelio.phonesentry.backup.model.LedgerChange
import org.dalbelio.phonesentry.backup.model.LedgerOperation
import org.dalbelio.phonesentry.data.PendingChangeEntity
import org.dalbelio.phonesentry.data.PendingOperationEntity
import org.dalbelio.phonesentry.data.RollbackDao

/**
 * Reads and writes the prior-enabled-setting ledger to Room, including each change's
 * `priorEnabledSetting`.
 */
class LedgerRepository(private val dao: RollbackDao) {

    /** Reads the full ledger; returns an empty list and logs on failure. */
    suspend fun read(): List<LedgerOperation> {
        return try {
            val ops = dao.allOperations()
            val allChanges = dao.allChanges()
            // Groups the changes once so each operation can look up its own; changes for ids A, A,
            // B give A two entries and B one, and an operation with no matching changes gets an
            // empty list.
            val changesByManifest = allChanges.groupBy { it.manifestId }
            ops.map { op ->
                LedgerOperation(
                    manifestId = op.manifestId,
                    createdAt = op.createdAt,
                    state = op.state,
                    confirmDeadlineAt = op.confirmDeadlineAt,
                    updatedAt = op.updatedAt,
                    changes = (changesByManifest[op.manifestId] ?: emptyList()).map { c ->
                        LedgerChange(
                            packageName = c.packageName,
                            priorEnabledSetting = c.priorEnabledSetting,
                            targetEnabledSetting = c.targetEnabledSetting,
                            applied = c.applied,
                            tier = c.tier
                        )
                    }
                )
            }
        } catch (e: Throwable) {
            Log.d(TAG, "ledger read failed: ${e.message}")
            // A failure in either DAO call gives an empty ledger, which callers cannot tell apart
            // from a database with no operations.
            emptyList()
        }
    }

    /** Returns the count of ledger operations, or 0 on failure. */
    suspend fun count(): Int {
        return try {
            dao.allOperations().size
        } catch (e: Throwable) {
            // Failure is not logged here and returns the same 0 as an empty table.
            0
        }
    }

    /**
     * Writes restored operations to Room and returns how many were written.
     * Skips operations whose manifestId already exists.
     */
    suspend fun write(operations: List<LedgerOperation>): Int {
        var written = 0
        try {
            // Ids already stored are read once before the loop, so restoring over an existing
            // ledger leaves those rows untouched.
            val existingIds = dao.allOperations().map { it.manifestId }.toSet()
            for (op in operations) {
                if (op.manifestId in existingIds) continue // skip duplicate
                val opEntity = PendingOperationEntity(
                    manifestId = op.manifestId,
                    createdAt = op.createdAt,
                    state = op.state,
                    confirmDeadlineAt = op.confirmDeadlineAt,
                    updatedAt = op.updatedAt
                )
                val changeEntities = op.changes.map { c ->
                    PendingChangeEntity(
                        manifestId = op.manifestId,
                        packageName = c.packageName,
                        priorEnabledSetting = c.priorEnabledSetting,
                        targetEnabledSetting = c.targetEnabledSetting,
                        applied = c.applied,
                        tier = c.tier
                    )
                }
                // Each operation is passed together with its change rows in a single DAO call.
                dao.createOperation(opEntity, changeEntities)
                written++
            }
        } catch (e: Throwable) {
            Log.d(TAG, "ledger write failed: ${e.message}")
        }
        // An exception stops the loop, so the count covers only operations stored before it; with
        // three operations where the second throws, this returns 1.
        return written
    }

    companion object { private const val TAG = "LedgerRepository" }
}
