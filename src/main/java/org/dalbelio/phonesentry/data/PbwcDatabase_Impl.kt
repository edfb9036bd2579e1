package org.dalbelio.phonesentry.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PbwcDatabase_Impl : PbwcDatabase() {
  private val _analyticsDao: Lazy<AnalyticsDao> = lazy {
    AnalyticsDao_Impl(this)
  }

  private val _appSettingDao: Lazy<AppSettingDao> = lazy {
    AppSettingDao_Impl(this)
  }

  private val _rollbackDao: Lazy<RollbackDao> = lazy {
    RollbackDao_Impl(this)
  }

  private val _advisoryDao: Lazy<AdvisoryDao> = lazy {
    AdvisoryDao_Impl(this)
  }

  private val _snapshotDao: Lazy<SnapshotDao> = lazy {
    SnapshotDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "6293895d7e2ca10c9574cb49ec1facb5", "a2d683e45a6e79f755a7cd7cbba59828") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analytics_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `occurred_at` INTEGER NOT NULL, `session_id` TEXT NOT NULL, `screen_route` TEXT, `feature_id` TEXT, `context_json` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_setting` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_operation` (`manifest_id` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `state` TEXT NOT NULL, `confirm_deadline_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`manifest_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_change` (`manifest_id` TEXT NOT NULL, `package_name` TEXT NOT NULL, `prior_enabled_setting` INTEGER NOT NULL, `target_enabled_setting` INTEGER NOT NULL, `applied` INTEGER NOT NULL, `tier` TEXT NOT NULL, PRIMARY KEY(`manifest_id`, `package_name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `advisory` (`package_name` TEXT NOT NULL, `model_id` TEXT NOT NULL, `ai_tier` TEXT NOT NULL, `confidence` REAL NOT NULL, `rationale` TEXT, `created_at` INTEGER NOT NULL, PRIMARY KEY(`package_name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `package_count` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshot_package` (`snapshot_id` INTEGER NOT NULL, `package_name` TEXT NOT NULL, `enabled_setting` INTEGER NOT NULL, `is_system` INTEGER NOT NULL, `label` TEXT NOT NULL, PRIMARY KEY(`snapshot_id`, `package_name`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_snapshot_package_snapshot_id` ON `snapshot_package` (`snapshot_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6293895d7e2ca10c9574cb49ec1facb5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `analytics_event`")
        connection.execSQL("DROP TABLE IF EXISTS `app_setting`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_operation`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_change`")
        connection.execSQL("DROP TABLE IF EXISTS `advisory`")
        connection.execSQL("DROP TABLE IF EXISTS `snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `snapshot_package`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsAnalyticsEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalyticsEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("screen_route", TableInfo.Column("screen_route", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("feature_id", TableInfo.Column("feature_id", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvent.put("context_json", TableInfo.Column("context_json", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalyticsEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnalyticsEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnalyticsEvent: TableInfo = TableInfo("analytics_event", _columnsAnalyticsEvent,
            _foreignKeysAnalyticsEvent, _indicesAnalyticsEvent)
        val _existingAnalyticsEvent: TableInfo = read(connection, "analytics_event")
        if (!_infoAnalyticsEvent.equals(_existingAnalyticsEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analytics_event(org.dalbelio.phonesentry.data.AnalyticsEventEntity).
              | Expected:
              |""".trimMargin() + _infoAnalyticsEvent + """
              |
              | Found:
              |""".trimMargin() + _existingAnalyticsEvent)
        }
        val _columnsAppSetting: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSetting.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSetting.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSetting.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSetting: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSetting: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSetting: TableInfo = TableInfo("app_setting", _columnsAppSetting,
            _foreignKeysAppSetting, _indicesAppSetting)
        val _existingAppSetting: TableInfo = read(connection, "app_setting")
        if (!_infoAppSetting.equals(_existingAppSetting)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_setting(org.dalbelio.phonesentry.data.AppSettingEntity).
              | Expected:
              |""".trimMargin() + _infoAppSetting + """
              |
              | Found:
              |""".trimMargin() + _existingAppSetting)
        }
        val _columnsPendingOperation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingOperation.put("manifest_id", TableInfo.Column("manifest_id", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("created_at", TableInfo.Column("created_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("confirm_deadline_at",
            TableInfo.Column("confirm_deadline_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingOperation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingOperation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingOperation: TableInfo = TableInfo("pending_operation",
            _columnsPendingOperation, _foreignKeysPendingOperation, _indicesPendingOperation)
        val _existingPendingOperation: TableInfo = read(connection, "pending_operation")
        if (!_infoPendingOperation.equals(_existingPendingOperation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_operation(org.dalbelio.phonesentry.data.PendingOperationEntity).
              | Expected:
              |""".trimMargin() + _infoPendingOperation + """
              |
              | Found:
              |""".trimMargin() + _existingPendingOperation)
        }
        val _columnsPendingChange: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingChange.put("manifest_id", TableInfo.Column("manifest_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingChange.put("package_name", TableInfo.Column("package_name", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingChange.put("prior_enabled_setting",
            TableInfo.Column("prior_enabled_setting", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingChange.put("target_enabled_setting",
            TableInfo.Column("target_enabled_setting", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingChange.put("applied", TableInfo.Column("applied", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingChange.put("tier", TableInfo.Column("tier", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingChange: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingChange: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingChange: TableInfo = TableInfo("pending_change", _columnsPendingChange,
            _foreignKeysPendingChange, _indicesPendingChange)
        val _existingPendingChange: TableInfo = read(connection, "pending_change")
        if (!_infoPendingChange.equals(_existingPendingChange)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_change(org.dalbelio.phonesentry.data.PendingChangeEntity).
              | Expected:
              |""".trimMargin() + _infoPendingChange + """
              |
              | Found:
              |""".trimMargin() + _existingPendingChange)
        }
        val _columnsAdvisory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAdvisory.put("package_name", TableInfo.Column("package_name", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAdvisory.put("model_id", TableInfo.Column("model_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAdvisory.put("ai_tier", TableInfo.Column("ai_tier", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAdvisory.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAdvisory.put("rationale", TableInfo.Column("rationale", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAdvisory.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAdvisory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAdvisory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAdvisory: TableInfo = TableInfo("advisory", _columnsAdvisory, _foreignKeysAdvisory,
            _indicesAdvisory)
        val _existingAdvisory: TableInfo = read(connection, "advisory")
        if (!_infoAdvisory.equals(_existingAdvisory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |advisory(org.dalbelio.phonesentry.data.AdvisoryEntity).
              | Expected:
              |""".trimMargin() + _infoAdvisory + """
              |
              | Found:
              |""".trimMargin() + _existingAdvisory)
        }
        val _columnsSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSnapshot.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshot.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshot.put("package_count", TableInfo.Column("package_count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSnapshot: TableInfo = TableInfo("snapshot", _columnsSnapshot,
            _foreignKeysSnapshot, _indicesSnapshot)
        val _existingSnapshot: TableInfo = read(connection, "snapshot")
        if (!_infoSnapshot.equals(_existingSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |snapshot(org.dalbelio.phonesentry.data.SnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingSnapshot)
        }
        val _columnsSnapshotPackage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSnapshotPackage.put("snapshot_id", TableInfo.Column("snapshot_id", "INTEGER", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotPackage.put("package_name", TableInfo.Column("package_name", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotPackage.put("enabled_setting",
            TableInfo.Column("enabled_setting", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotPackage.put("is_system", TableInfo.Column("is_system", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotPackage.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshotPackage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSnapshotPackage: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSnapshotPackage.add(TableInfo.Index("index_snapshot_package_snapshot_id", false,
            listOf("snapshot_id"), listOf("ASC")))
        val _infoSnapshotPackage: TableInfo = TableInfo("snapshot_package",
            _columnsSnapshotPackage, _foreignKeysSnapshotPackage, _indicesSnapshotPackage)
        val _existingSnapshotPackage: TableInfo = read(connection, "snapshot_package")
        if (!_infoSnapshotPackage.equals(_existingSnapshotPackage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |snapshot_package(org.dalbelio.phonesentry.data.SnapshotPackageEntity).
              | Expected:
              |""".trimMargin() + _infoSnapshotPackage + """
              |
              | Found:
              |""".trimMargin() + _existingSnapshotPackage)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "analytics_event",
        "app_setting", "pending_operation", "pending_change", "advisory", "snapshot",
        "snapshot_package")
  }

  public override fun clearAllTables() {
    super.performClear(false, "analytics_event", "app_setting", "pending_operation",
        "pending_change", "advisory", "snapshot", "snapshot_package")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AnalyticsDao::class, AnalyticsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppSettingDao::class, AppSettingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RollbackDao::class, RollbackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AdvisoryDao::class, AdvisoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SnapshotDao::class, SnapshotDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun analyticsDao(): AnalyticsDao = _analyticsDao.value

  public override fun appSettingDao(): AppSettingDao = _appSettingDao.value

  public override fun rollbackDao(): RollbackDao = _rollbackDao.value

  public override fun advisoryDao(): AdvisoryDao = _advisoryDao.value

  public override fun snapshotDao(): SnapshotDao = _snapshotDao.value
}
