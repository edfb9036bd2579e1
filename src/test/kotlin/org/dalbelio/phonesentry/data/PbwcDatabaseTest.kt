/*
 * Exercises the Room DAOs of PbwcDatabase on a real SQLite file under Robolectric. It covers
 * analytics events, the rollback ledger of operations and changes, boot snapshots with pruning,
 * advisory and setting replacement, and the upgrade of a version-4 file. Tests share the single
 * instance from PbwcDatabase.get, and it is forgotten after each test.
 */
package org.dalbelio.phonesentry.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: the database needs only a context, not the app's container.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PbwcDatabaseTest {
    // Opened the way the app opens it: Room's builder with the migrations, through PbwcDatabase.get.
    private val db = PbwcDatabase.get(ApplicationProvider.getApplicationContext())

    @After
    fun closeDb() {
        forgetPbwcDatabase()
    }

    @Test
    fun analyticsRecordsAndLatestOccurrence() = runBlocking {
        val dao = db.analyticsDao()
        // coroutineScope waits for the insert the recorder launches on it.
        suspend fun at(time: Long, event: AnalyticsRecorder.() -> Unit) =
            coroutineScope { AnalyticsRecorder(dao, this) { time }.event() }
        // Events are stamped with the fixed times passed to at, not the clock, so the 1_000
        // completion is written after the 5_000 one.
        at(5_000L) { backupCompleted("sms", 3) }
        at(1_000L) { backupCompleted("contacts", 2) }
        at(9_000L) { backupStarted("sms") }
        // The latest backup_completed is 5_000 although the later write was older, and the 9_000
        // event has a different name; an unrecorded name gives 0.
        assertEquals(5_000L, dao.latestOccurrenceOf("backup_completed"))
        assertEquals(0L, dao.latestOccurrenceOf("never_recorded"))
        assertEquals(3, dao.count())
    }

    @Test
    fun rollbackLedgerRoundTrips() = runBlocking {
        val dao = db.rollbackDao()
        val op = PendingOperationEntity("m1", 10L, "APPLYING", 99L, 10L)
        dao.createOperation(
            op,
            listOf(
                PendingChangeEntity("m1", "com.b", 0, 2, false, "RISKY"),
                PendingChangeEntity("m1", "com.a", 1, 3, false, "SAFE"),
            ),
        )
        assertEquals(op, dao.operation("m1"))
        assertNull(dao.operation("missing"))
        dao.updateState("m1", "AWAITING_CONFIRM", 20L)
        assertEquals(op.copy(state = "AWAITING_CONFIRM", updatedAt = 20L), dao.operation("m1"))
        dao.markApplied("m1", "com.b", true)
        val changes = dao.changes("m1")
        // Changes come back ordered by package name, com.a first, although com.b was inserted
        // first; only com.b became applied.
        assertEquals(listOf("com.a", "com.b"), changes.map { it.packageName })
        assertEquals(listOf(false, true), changes.map { it.applied })
        assertEquals(PendingChangeEntity("m1", "com.a", 1, 3, false, "SAFE"), changes[0])
    }

    @Test
    fun snapshotsCreateReadAndPruneToNewest() = runBlocking {
        val dao = db.snapshotDao()
        // Creates twelve snapshots with createdAt 100 to 1_200. Each package row is passed
        // snapshot id 0, and the stored row carries the generated snapshot id instead.
        val ids = (1..12).map { t ->
            dao.createSnapshot(
                SnapshotEntity(createdAt = t * 100L, packageCount = 1),
                listOf(SnapshotPackageEntity(0L, "pkg.$t", 2, t % 2 == 0, "Label $t")),
            )
        }
        val latest = dao.latestSnapshot()!!
        assertEquals(SnapshotEntity(ids.last(), 1_200L, 1), latest)
        assertEquals(listOf(SnapshotPackageEntity(ids.last(), "pkg.12", 2, true, "Label 12")), dao.packagesOf(latest.id))
        // The assertions below hold only while MAX_SNAPSHOTS is 10: snapshots 1 and 2 go, and 3 to
        // 12 stay, listed newest first.
        dao.pruneToMostRecent(BootDiffRepository.MAX_SNAPSHOTS)
        assertEquals(10, dao.snapshotCount())
        assertEquals((12 downTo 3).map { it * 100L }, dao.allSnapshots().map { it.createdAt })
        // Pruning the second snapshot also removed its package rows, while the third keeps its one
        // row.
        assertTrue(dao.packagesOf(ids[1]).isEmpty())
        assertEquals(1, dao.packagesOf(ids[2]).size)
    }

    @Test
    fun advisoryUpsertAndSettingPutReplaceEarlierRows() = runBlocking {
        val advisories = db.advisoryDao()
        advisories.upsert(AdvisoryEntity("com.a", "m", "SAFE", 0.5f, null, 1L))
        val second = AdvisoryEntity("com.a", "m2", "RISKY", 0.9f, "tracks location", 2L)
        advisories.upsert(second)
        // Rows are keyed on package name, so the second upsert replaces the first instead of
        // adding a row.
        assertEquals(second, advisories.get("com.a"))
        assertEquals(1, advisories.count())
        assertNull(advisories.get("com.b"))

        val settings = db.appSettingDao()
        settings.put(AppSettingEntity("k", "v1", 1L))
        settings.put(AppSettingEntity("k", "v2", 2L))
        assertEquals("v2", settings.get("k"))
        assertNull(settings.get("other"))
    }

    @Test
    fun version4DatabaseGainsAppSettingOnOpen() = runBlocking {
        // A schema-4 install: the tables of today but app_setting, at version 4.
        val context = ApplicationProvider.getApplicationContext<Application>()
        // An earlier test class may have left its instance, on its own file, in the singleton.
        forgetPbwcDatabase()
        // The first open creates pbwc.db at the current schema, and forgetting it closes the file
        // so raw SQLite can edit it.
        PbwcDatabase.get(context).snapshotDao().snapshotCount()
        forgetPbwcDatabase()
        // Dropping app_setting and setting the version to 4 makes the file look like a schema-4
        // install; use closes it before Room reopens it.
        SQLiteDatabase.openDatabase(context.getDatabasePath("pbwc.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE app_setting")
            it.version = 4
        }
        // Reopening must bring app_setting back, or the put below fails.
        val settings = PbwcDatabase.get(context).appSettingDao()
        settings.put(AppSettingEntity("k", "v", 1L))
        assertEquals("v", settings.get("k"))
    }
}
