/*
 * Persists string settings under a text key in app_setting and reads single values back. put hands
 * the entity to an upsert adapter that tries the INSERT first and falls back to the UPDATE when
 * the key already exists, so each key keeps one row. get prepares a fresh one-parameter SELECT on
 * each call, on a connection supplied by performSuspending.
 */
package org.dalbelio.phonesentry.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_ASSIGNMENT", "NAME_SHADOWING", "UNNECESSARY_NOT_NULL_ASSERTION")
public class AppSettingDao_Impl(
  __db: RoomDatabase,
) : AppSettingDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfAppSettingEntity: EntityUpsertAdapter<AppSettingEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfAppSettingEntity = EntityUpsertAdapter<AppSettingEntity>(object : EntityInsertAdapter<AppSettingEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `app_setting` (`key`,`value`,`updated_at`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppSettingEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<AppSettingEntity>() {
      protected override fun createQuery(): String = "UPDATE `app_setting` SET `key` = ?,`value` = ?,`updated_at` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppSettingEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.updatedAt)
        // The key is bound twice, once as the new value of key and once in WHERE, so the existing
        // row is matched and rewritten under the same key.
        statement.bindText(4, entity.key)
      }
    })
  }

  /**
   * Runs as a write inside a transaction, whereas get opens a read-only connection without one.
   */
  public override suspend fun put(setting: AppSettingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppSettingEntity.upsert(_connection, setting)
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM app_setting WHERE key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even if binding or stepping throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
