/*
 * Writes a pending_operation row by binding the entity's five fields in the same order as the
 * column list. A row with an existing manifest_id is replaced rather than rejected.
 */
package org.dalbelio.phonesentry.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PendingOperationInsertAdapter : EntityInsertAdapter<PendingOperationEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_operation` (`manifest_id`,`created_at`,`state`,`confirm_deadline_at`,`updated_at`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: PendingOperationEntity) {
        statement.bindText(1, entity.manifestId)
        statement.bindLong(2, entity.createdAt)
        statement.bindText(3, entity.state)
        statement.bindLong(4, entity.confirmDeadlineAt)
        statement.bindLong(5, entity.updatedAt)
    }
}
