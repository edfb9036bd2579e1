package org.dalbelio.phonesentry.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AnalyticsDao_Impl(
  __db: RoomDatabase,
) : AnalyticsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAnalyticsEventEntity: EntityInsertAdapter<AnalyticsEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnalyticsEventEntity = object : EntityInsertAdapter<AnalyticsEventEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `analytics_event` (`id`,`event_name`,`occurred_at`,`session_id`,`screen_route`,`feature_id`,`context_json`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnalyticsEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventName)
        statement.bindLong(3, entity.createdAtEpochMillis)
        statement.bindText(4, entity.sessionId)
        val _tmpScreenRoute: String? = entity.screenRoute
        if (_tmpScreenRoute == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpScreenRoute)
        }
        val _tmpFeatureId: String? = entity.featureId
        if (_tmpFeatureId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFeatureId)
        }
        val _tmpContextJson: String? = entity.contextJson
        if (_tmpContextJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpContextJson)
        }
      }
    }
  }

  public override suspend fun insert(event: AnalyticsEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalyticsEventEntity.insertAndReturnId(_connection, event)
  }

  public override fun recent(limit: Int): Flow<List<AnalyticsEventEntity>> {
    val _sql: String = "SELECT * FROM analytics_event ORDER BY occurred_at DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("analytics_event")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfScreenRoute: Int = getColumnIndexOrThrow(_stmt, "screen_route")
        val _columnIndexOfFeatureId: Int = getColumnIndexOrThrow(_stmt, "feature_id")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "context_json")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpScreenRoute: String?
          if (_stmt.isNull(_columnIndexOfScreenRoute)) {
            _tmpScreenRoute = null
          } else {
            _tmpScreenRoute = _stmt.getText(_columnIndexOfScreenRoute)
          }
          val _tmpFeatureId: String?
          if (_stmt.isNull(_columnIndexOfFeatureId)) {
            _tmpFeatureId = null
          } else {
            _tmpFeatureId = _stmt.getText(_columnIndexOfFeatureId)
          }
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventName,_tmpCreatedAtEpochMillis,_tmpSessionId,_tmpScreenRoute,_tmpFeatureId,_tmpContextJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_event"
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

  public override suspend fun latestOccurrenceOf(eventName: String): Long {
    // The table's column is event_name.
    val _sql: String = "SELECT COALESCE(MAX(occurred_at), 0) FROM analytics_event WHERE event_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeOlderThan(cutoff: Long): Int {
    val _sql: String = "DELETE FROM analytics_event WHERE occurred_at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
