/*
 * Writes one pending_change row per entity by binding its fields into the placeholders in the same
 * order as the column list. A row that clashes on a key replaces the existing one instead of
 * failing.
 */
package org.dalbelio.phonesentry.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PendingChangeInsertAdapter : EntityInsertAdapter<PendingChangeEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_change` (`manifest_id`,`package_name`,`prior_enabled_setting`,`target_enabled_setting`,`applied`,`tier`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: PendingChangeEntity) {
        statement.bindText(1, entity.manifestId)
        statement.bindText(2, entity.packageName)
        statement.bindLong(3, entity.priorEnabledSetting.toLong())
        statement.bindLong(4, entity.targetEnabledSetting.toLong())
        // SQLite has no boolean type, so applied is stored as 1 for true and 0 for false.
        statement.bindLong(5, if (entity.applied) 1L else 0L)
        statement.bindText(6, entity.tier)
    }
}
