package org.dalbelio.phonesentry.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AdvisoryDao_Impl(
  __db: RoomDatabase,
) : AdvisoryDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfAdvisoryEntity: EntityUpsertAdapter<AdvisoryEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfAdvisoryEntity = EntityUpsertAdapter<AdvisoryEntity>(object : EntityInsertAdapter<AdvisoryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `advisory` (`package_name`,`model_id`,`ai_tier`,`confidence`,`rationale`,`created_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AdvisoryEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.modelId)
        statement.bindText(3, entity.aiTier)
        statement.bindDouble(4, entity.confidence.toDouble())
        val _tmpRationale: String? = entity.rationale
        if (_tmpRationale == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRationale)
        }
        statement.bindLong(6, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<AdvisoryEntity>() {
      protected override fun createQuery(): String = "UPDATE `advisory` SET `package_name` = ?,`model_id` = ?,`ai_tier` = ?,`confidence` = ?,`rationale` = ?,`created_at` = ? WHERE `package_name` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AdvisoryEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.modelId)
        statement.bindText(3, entity.aiTier)
        statement.bindDouble(4, entity.confidence.toDouble())
        val _tmpRationale: String? = entity.rationale
        if (_tmpRationale == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRationale)
        }
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.packageName)
      }
    })
  }

  public override suspend fun upsert(advisory: AdvisoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAdvisoryEntity.upsert(_connection, advisory)
  }

  public override suspend fun get(packageName: String): AdvisoryEntity? {
    val _sql: String = "SELECT * FROM advisory WHERE package_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packageName)
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "model_id")
        val _columnIndexOfAiTier: Int = getColumnIndexOrThrow(_stmt, "ai_tier")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRationale: Int = getColumnIndexOrThrow(_stmt, "rationale")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: AdvisoryEntity?
        if (_stmt.step()) {
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpAiTier: String
          _tmpAiTier = _stmt.getText(_columnIndexOfAiTier)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpRationale: String?
          if (_stmt.isNull(_columnIndexOfRationale)) {
            _tmpRationale = null
          } else {
            _tmpRationale = _stmt.getText(_columnIndexOfRationale)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = AdvisoryEntity(_tmpPackageName,_tmpModelId,_tmpAiTier,_tmpConfidence,_tmpRationale,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(packageName: String): Flow<AdvisoryEntity?> {
    val _sql: String = "SELECT * FROM advisory WHERE package_name = ?"
    return createFlow(__db, false, arrayOf("advisory")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packageName)
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "package_name")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "model_id")
        val _columnIndexOfAiTier: Int = getColumnIndexOrThrow(_stmt, "ai_tier")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRationale: Int = getColumnIndexOrThrow(_stmt, "rationale")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: AdvisoryEntity?
        if (_stmt.step()) {
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpAiTier: String
          _tmpAiTier = _stmt.getText(_columnIndexOfAiTier)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpRationale: String?
          if (_stmt.isNull(_columnIndexOfRationale)) {
            _tmpRationale = null
          } else {
            _tmpRationale = _stmt.getText(_columnIndexOfRationale)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = AdvisoryEntity(_tmpPackageName,_tmpModelId,_tmpAiTier,_tmpConfidence,_tmpRationale,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM advisory"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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

  public override suspend fun delete(packageName: String): Unit {
    val _sql: String = "DELETE FROM advisory WHERE package_name = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packageName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM advisory"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
