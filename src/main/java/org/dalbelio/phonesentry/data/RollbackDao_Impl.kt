package org.dalbelio.phonesentry.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RollbackDao_Impl(
  __db: RoomDatabase,
) : RollbackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingOperationEntity: PendingOperationInsertAdapter

  private val __insertAdapterOfPendingChangeEntity: PendingChangeInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfPendingOperationEntity = PendingOperationInsertAdapter()
    this.__insertAdapterOfPendingChangeEntity = PendingChangeInsertAdapter()
  }

  public override suspend fun insertOperation(operation: PendingOperationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingOperationEntity.insert(_connection, operation)
  }

  public override suspend fun insertChanges(changes: List<PendingChangeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingChangeEntity.insert(_connection, changes)
  }

  public override suspend fun createOperation(operation: PendingOperationEntity, changes: List<PendingChangeEntity>): Unit = performInTransactionSuspending(__db) {
    super@RollbackDao_Impl.createOperation(operation, changes)
  }

  public override fun observeActiveOperation(): Flow<PendingOperationEntity?> {
    val _sql: String = "SELECT * FROM pending_operation WHERE state IN ('APPLYING', 'AWAITING_CONFIRM', 'PARTIAL') ORDER BY created_at DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfConfirmDeadlineAt: Int = getColumnIndexOrThrow(_stmt, "confirm_deadline_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PendingOperationEntity?
        if (_stmt.step()) {
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpConfirmDeadlineAt: Long
          _tmpConfirmDeadlineAt = _stmt.getLong(_columnIndexOfConfirmDeadlineAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PendingOperationEntity(_tmpManifestId,_tmpCreatedAt,_tmpState,_tmpConfirmDeadlineAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeOperation(): PendingOperationEntity? {
    val _sql: String = "SELECT * FROM pending_operation WHERE state IN ('APPLYING', 'AWAITING_CONFIRM', 'PARTIAL') ORDER BY created_at DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfConfirmDeadlineAt: Int = getColumnIndexOrThrow(_stmt, "confirm_deadline_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PendingOperationEntity?
        if (_stmt.step()) {
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpConfirmDeadlineAt: Long
          _tmpConfirmDeadlineAt = _stmt.getLong(_columnIndexOfConfirmDeadlineAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PendingOperationEntity(_tmpManifestId,_tmpCreatedAt,_tmpState,_tmpConfirmDeadlineAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun operation(manifestId: String): PendingOperationEntity? {
    val _sql: String = "SELECT * FROM pending_operation WHERE manifest_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, manifestId)
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfConfirmDeadlineAt: Int = getColumnIndexOrThrow(_stmt, "confirm_deadline_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PendingOperationEntity?
        if (_stmt.step()) {
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpConfirmDeadlineAt: Long
          _tmpConfirmDeadlineAt = _stmt.getLong(_columnIndexOfConfirmDeadlineAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PendingOperationEntity(_tmpManifestId,_tmpCreatedAt,_tmpState,_tmpConfirmDeadlineAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOperations(): List<PendingOperationEntity> {
    val _sql: String = "SELECT * FROM pending_operation ORDER BY created_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfConfirmDeadlineAt: Int = getColumnIndexOrThrow(_stmt, "confirm_deadline_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PendingOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperationEntity
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpConfirmDeadlineAt: Long
          _tmpConfirmDeadlineAt = _stmt.getLong(_columnIndexOfConfirmDeadlineAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PendingOperationEntity(_tmpManifestId,_tmpCreatedAt,_tmpState,_tmpConfirmDeadlineAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun changes(manifestId: String): List<PendingChangeEntity> {
    val _sql: String = "SELECT * FROM pending_change WHERE manifest_id = ? ORDER BY package_name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, manifestId)
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfPriorEnabledSetting: Int = getColumnIndexOrThrow(_stmt, "prior_enabled_setting")
        val _columnIndexOfTargetEnabledSetting: Int = getColumnIndexOrThrow(_stmt, "target_enabled_setting")
        val _columnIndexOfApplied: Int = getColumnIndexOrThrow(_stmt, "applied")
        val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
        val _result: MutableList<PendingChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingChangeEntity
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpPriorEnabledSetting: Int
          _tmpPriorEnabledSetting = _stmt.getLong(_columnIndexOfPriorEnabledSetting).toInt()
          val _tmpTargetEnabledSetting: Int
          _tmpTargetEnabledSetting = _stmt.getLong(_columnIndexOfTargetEnabledSetting).toInt()
          val _tmpApplied: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApplied).toInt()
          _tmpApplied = _tmp != 0
          val _tmpTier: String
          _tmpTier = _stmt.getText(_columnIndexOfTier)
          _item = PendingChangeEntity(_tmpManifestId,_tmpPackageName,_tmpPriorEnabledSetting,_tmpTargetEnabledSetting,_tmpApplied,_tmpTier)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allChanges(): List<PendingChangeEntity> {
    val _sql: String = "SELECT * FROM pending_change ORDER BY manifest_id ASC, package_name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfPriorEnabledSetting: Int = getColumnIndexOrThrow(_stmt, "prior_enabled_setting")
        val _columnIndexOfTargetEnabledSetting: Int = getColumnIndexOrThrow(_stmt, "target_enabled_setting")
        val _columnIndexOfApplied: Int = getColumnIndexOrThrow(_stmt, "applied")
        val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
        val _result: MutableList<PendingChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingChangeEntity
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpPriorEnabledSetting: Int
          _tmpPriorEnabledSetting = _stmt.getLong(_columnIndexOfPriorEnabledSetting).toInt()
          val _tmpTargetEnabledSetting: Int
          _tmpTargetEnabledSetting = _stmt.getLong(_columnIndexOfTargetEnabledSetting).toInt()
          val _tmpApplied: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApplied).toInt()
          _tmpApplied = _tmp != 0
          val _tmpTier: String
          _tmpTier = _stmt.getText(_columnIndexOfTier)
          _item = PendingChangeEntity(_tmpManifestId,_tmpPackageName,_tmpPriorEnabledSetting,_tmpTargetEnabledSetting,_tmpApplied,_tmpTier)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateState(manifestId: String, state: String, updatedAt: Long): Unit {
    val _sql: String = "UPDATE pending_operation SET state = ?, updated_at = ? WHERE manifest_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, manifestId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markApplied(manifestId: String, packageName: String, applied: Boolean): Unit {
    val _sql: String = "UPDATE pending_change SET applied = ? WHERE manifest_id = ? AND package_name = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (applied) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, manifestId)
        _argIndex = 3
        _stmt.bindText(_argIndex, packageName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
