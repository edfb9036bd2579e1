package org.dalbelio.phonesentry.backup.model

/**
 * One operation as recorded in the ledger, with its state, timestamps
 * and the changes it made.
 */
data class LedgerOperation(
    val manifestId: String,
    val createdAt: Long,
    val state: String,
    val confirmDeadlineAt: Long,
    val updatedAt: Long,
    val changes: List<LedgerChange>,
)
