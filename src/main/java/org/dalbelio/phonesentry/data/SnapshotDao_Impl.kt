/*
 * Stores and reads snapshots of installed packages through Room, with one header row per snapshot
 * and one row per package. Writes go through two insert adapters built once in init, each binding
 * an entity's fields to positional placeholders. Reads prepare a statement on the connection Room
 * provides, turn each row into an entity by column index, and close the statement in finally.
 * Single writes run as non-read-only transactions and reads as read-only work without a
 * transaction. The two multi-step operations run the interface's own default bodies inside one
 * transaction.
 */
package org.dalbelio.phonesentry.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds no state beyond the database and the two adapters, so one instance can serve every caller
 * of SnapshotDao.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SnapshotDao_Impl(
  __db: RoomDatabase,
) : SnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSnapshotEntity: EntityInsertAdapter<SnapshotEntity>

  private val __insertAdapterOfSnapshotPackageEntity: EntityInsertAdapter<SnapshotPackageEntity>
  init {
    this.__db = __db
    // The adapters are built once here and reused by every insert call, so each call only binds
    // values and does not create its SQL again.
    this.__insertAdapterOfSnapshotEntity = object : EntityInsertAdapter<SnapshotEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For example, a new
      // SnapshotEntity with the default id 0 gets the next free id, while an entity with id 5
      // replaces the existing row 5 because of OR REPLACE.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `snapshot` (`id`,`created_at`,`package_count`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.createdAt)
        statement.bindLong(3, entity.packageCount.toLong())
      }
    }
    this.__insertAdapterOfSnapshotPackageEntity = object : EntityInsertAdapter<SnapshotPackageEntity>() {
      // With the composite key (snapshot_id, package_name), a second row for the same package in
      // the same snapshot replaces the first. If a list holds a duplicate, the last one wins.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `snapshot_package` (`snapshot_id`,`package_name`,`enabled_setting`,`is_system`,`label`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotPackageEntity) {
        statement.bindLong(1, entity.snapshotId)
        statement.bindText(2, entity.packageName)
        statement.bindLong(3, entity.enabledSetting.toLong())
        // The boolean is stored as 1 or 0, and packagesOf reads it back as true for any nonzero
        // value.
        val _tmp: Int = if (entity.isSystem) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.label)
      }
    }
  }

  /**
   * Returns the rowid of the inserted header, which is the value a caller needs as snapshotId for
   * that snapshot's package rows.
   */
  public override suspend fun insertSnapshot(header: SnapshotEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSnapshotEntity.insertAndReturnId(_connection, header)
  }

  public override suspend fun insertPackages(packages: List<SnapshotPackageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSnapshotPackageEntity.insert(_connection, packages)
  }

  /**
   * Wrapping the default body in one transaction means its writes commit together or roll back
   * together if any step throws.
   */
  public override suspend fun createSnapshot(header: SnapshotEntity, packages: List<SnapshotPackageEntity>): Long = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.createSnapshot(header, packages)
  }

  /**
   * Runs both deletes, or whatever the default body does, atomically, so a reader never sees
   * packages pruned while their header is kept.
   */
  public override suspend fun pruneToMostRecent(keep: Int): Unit = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.pruneToMostRecent(keep)
  }

  public override suspend fun latestSnapshot(): SnapshotEntity? {
    // A tie on created_at is broken by the larger id. If rows 3 and 4 share the same created_at,
    // row 4 is returned. An empty table gives null.
    val _sql: String = "SELECT * FROM snapshot ORDER BY created_at DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfPackageCount: Int = getColumnIndexOrThrow(_stmt, "package_count")
        val _result: SnapshotEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPackageCount: Int
          _tmpPackageCount = _stmt.getLong(_columnIndexOfPackageCount).toInt()
          _result = SnapshotEntity(_tmpId,_tmpCreatedAt,_tmpPackageCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allSnapshots(): List<SnapshotEntity> {
    // Uses the same ordering as latestSnapshot, so when the list is not empty its first element
    // equals that result.
    val _sql: String = "SELECT * FROM snapshot ORDER BY created_at DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfPackageCount: Int = getColumnIndexOrThrow(_stmt, "package_count")
        val _result: MutableList<SnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SnapshotEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPackageCount: Int
          _tmpPackageCount = _stmt.getLong(_columnIndexOfPackageCount).toInt()
          _item = SnapshotEntity(_tmpId,_tmpCreatedAt,_tmpPackageCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun packagesOf(snapshotId: Long): List<SnapshotPackageEntity> {
    // Has no ORDER BY, so callers must not rely on the order of packages. An unknown snapshotId
    // yields an empty list.
    val _sql: String = "SELECT * FROM snapshot_package WHERE snapshot_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, snapshotId)
        val _columnIndexOfSnapshotId: Int = getColumnIndexOrThrow(_stmt, "snapshot_id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfEnabledSetting: Int = getColumnIndexOrThrow(_stmt, "enabled_setting")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "is_system")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<SnapshotPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SnapshotPackageEntity
          val _tmpSnapshotId: Long
          _tmpSnapshotId = _stmt.getLong(_columnIndexOfSnapshotId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpEnabledSetting: Int
          _tmpEnabledSetting = _stmt.getLong(_columnIndexOfEnabledSetting).toInt()
          val _tmpIsSystem: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp != 0
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _item = SnapshotPackageEntity(_tmpSnapshotId,_tmpPackageName,_tmpEnabledSetting,_tmpIsSystem,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snapshotCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM snapshot"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, even on an empty table, so the else branch is
        // only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldPackages(keep: Int) {
    // Removes package rows whose snapshot is not among the keep newest, including rows with no
    // matching header. With ids 1 to 5 created in order and keep = 3, rows of snapshots 1 and 2
    // go. With keep = 0, LIMIT 0 empties the subquery and every row is deleted. With a negative
    // value, SQLite applies no limit and nothing is deleted.
    val _sql: String = "DELETE FROM snapshot_package WHERE snapshot_id NOT IN (SELECT id FROM snapshot ORDER BY created_at DESC, id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldSnapshots(keep: Int) {
    // Applies the same newest-first cut to the headers, so used together with deleteOldPackages,
    // the surviving headers and package rows refer to the same snapshots.
    val _sql: String = "DELETE FROM snapshot WHERE id NOT IN (SELECT id FROM snapshot ORDER BY created_at DESC, id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every entity field here is a Long, Int, String or Boolean that
     * is bound and read directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
