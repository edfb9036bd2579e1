/*
 * Declares the Room database of six entity tables at schema version 5, gives one DAO accessor per
 * area, and keeps one shared instance per process. Each migration raises the schema by one version
 * and only creates tables, plus one index, with IF NOT EXISTS, so rows already stored survive the
 * upgrade. Room chains the registered migrations, so an older file passes through every step
 * between its version and 5 in order. get builds the instance lazily from the application context,
 * so the singleton keeps no reference to a shorter-lived context passed in.
 */
package org.dalbelio.phonesentry.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        PendingOperationEntity::class,
        PendingChangeEntity::class,
        AdvisoryEntity::class,
        SnapshotEntity::class,
        SnapshotPackageEntity::class,
        AppSettingEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class PbwcDatabase : RoomDatabase() {
    abstract fun rollbackDao(): RollbackDao
    abstract fun advisoryDao(): AdvisoryDao
    abstract fun snapshotDao(): SnapshotDao
    abstract fun analyticsDao(): AnalyticsDao
    abstract fun appSettingDao(): AppSettingDao

    companion object {
        private const val DB_NAME = "pbwc.db"

        /**
         * Version 2 adds pending_operation, with one row per manifest_id, and pending_change,
         * whose composite key allows one row per package within each manifest_id.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_operation` " +
                        "(`manifest_id` TEXT NOT NULL, `created_at` INTEGER NOT NULL, " +
                        "`state` TEXT NOT NULL, `confirm_deadline_at` INTEGER NOT NULL, " +
                        "`updated_at` INTEGER NOT NULL, PRIMARY KEY(`manifest_id`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_change` " +
                        "(`manifest_id` TEXT NOT NULL, `package_name` TEXT NOT NULL, " +
                        "`prior_enabled_setting` INTEGER NOT NULL, " +
                        "`target_enabled_setting` INTEGER NOT NULL, " +
                        "`applied` INTEGER NOT NULL, `tier` TEXT NOT NULL, " +
                        "PRIMARY KEY(`manifest_id`, `package_name`))"
                )
            }
        }

        /**
         * advisory is keyed by package_name alone, so it holds at most one advisory per package,
         * and rationale is its only nullable column.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `advisory` " +
                        "(`package_name` TEXT NOT NULL, `model_id` TEXT NOT NULL, " +
                        "`ai_tier` TEXT NOT NULL, `confidence` REAL NOT NULL, " +
                        "`rationale` TEXT, `created_at` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`package_name`))"
                )
            }
        }

        /**
         * snapshot rows take AUTOINCREMENT ids, and snapshot_package stores one row per package
         * for each snapshot id, with a separate index on snapshot_id.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `snapshot` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`created_at` INTEGER NOT NULL, `package_count` INTEGER NOT NULL)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `snapshot_package` " +
                        "(`snapshot_id` INTEGER NOT NULL, `package_name` TEXT NOT NULL, " +
                        "`enabled_setting` INTEGER NOT NULL, `is_system` INTEGER NOT NULL, " +
                        "`label` TEXT NOT NULL, PRIMARY KEY(`snapshot_id`, `package_name`))"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_snapshot_package_snapshot_id` " +
                        "ON `snapshot_package` (`snapshot_id`)"
                )
            }
        }

        /**
         * The app_setting columns here match AppSettingEntity: a text key as the primary key, a
         * text value and an integer updated_at.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `app_setting` " +
                        "(`key` TEXT NOT NULL, `value` TEXT NOT NULL, " +
                        "`updated_at` INTEGER NOT NULL, PRIMARY KEY(`key`))"
                )
            }
        }

        /**
         * Volatile makes the instance written inside the lock visible to the unlocked first read
         * in get.
         */
        @Volatile
        private var instance: PbwcDatabase? = null

        // Double-checked lazy singleton bound to the application context.
        fun get(context: Context): PbwcDatabase =
            instance ?: synchronized(this) {
                // The second null check stops a thread that waited on the lock from building
                // another database. A file at version 3, for example, runs MIGRATION_3_4 and then
                // MIGRATION_4_5 when it is opened.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PbwcDatabase::class.java,
                    DB_NAME,
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).build().also { instance = it }
            }
    }
}
