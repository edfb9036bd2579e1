/*
 * Drives backup and restore end to end on Robolectric: MainActivity is launched, the Backup screen
 * is opened through its entry tag, and the system folder picker and permission request are
 * answered through Robolectric shadows. The picked folder is a temporary directory exposed by
 * FolderDocumentsProvider, so a backup run appears as a real subdirectory the test can read. Phone
 * data lives in the PhoneProviders tables held in phone. seed must run first in each test because
 * it clears the shared database and fills the providers; records then gives the snapshot a restore
 * must reproduce.
 */
package org.dalbelio.phonesentry.jobs

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CallLog.Calls
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.Telephony.Sms
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.PbwcApplication
import org.dalbelio.phonesentry.data.PendingChangeEntity
import org.dalbelio.phonesentry.data.PendingOperationEntity
import org.dalbelio.phonesentry.testhost.FolderDocumentsProvider
import org.dalbelio.phonesentry.testhost.PhoneProviders
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Backup and restore, from MainActivity through the Backup screen, on stand-in providers. */
@RunWith(RobolectricTestRunner::class)
class BackupJobTest {
    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PbwcApplication>()
    /**
     * A fresh directory per test instance, deleted after each test, so backUp finds exactly one
     * run folder.
     */
    private val folder: File = Files.createTempDirectory("picked").toFile()
    private val documents = FolderDocumentsProvider.register(folder)
    /**
     * A var so the restore test can swap in new, empty providers; records reads through this field
     * and so always sees the current ones.
     */
    private var phone = PhoneProviders()
    /**
     * Read and write for contacts and calendar but only read for SMS; the call log is left out so
     * the first test can go through its Grant permission button.
     */
    private val readWrite = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS)
    private val callLog = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)

    @After fun removeFolder() { folder.deleteRecursively() }

    /** Three contacts, two events, two SMS (one multi-line), two calls and one ledger operation. */
    private fun seed() {
        // clearAllTables runs on its own thread because Room rejects it on the main thread, which
        // is the test thread here; join waits until it is done.
        thread { app.container.database.clearAllTables() }.join() // the database outlives a test in this JVM
        val r = app.contentResolver
        for ((i, name) in listOf("Ada Lovelace", "Alan Turing", "Grace Hopper").withIndex()) {
            // A raw contact is inserted with no values only to get an id; the data rows below hang
            // off it through RAW_CONTACT_ID.
            val raw = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, contentValuesOf())!!)
            fun data(mime: String, vararg kv: Pair<String, Any>) =
                r.insert(Data.CONTENT_URI, contentValuesOf(Data.RAW_CONTACT_ID to raw, Data.MIMETYPE to mime, *kv))
            data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
            // i runs 0 to 2, giving three distinct numbers and the emails c0 to c2.
            data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "+4420700$i", Phone.TYPE to Phone.TYPE_MOBILE)
            data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to "c$i@example.org", Email.TYPE to Email.TYPE_WORK)
        }
        // Event i starts at i times the base timestamp and lasts one hour, 3_600_000 ms.
        for (i in 1..2) r.insert(Events.CONTENT_URI, contentValuesOf(Events.TITLE to "Meeting $i",
            Events.DTSTART to 1_700_000_000_000L * i, Events.DTEND to 1_700_000_000_000L * i + 3_600_000, Events.ALL_DAY to 0))
        // The multi-line body checks that line breaks survive the SMS export and import.
        r.insert(Sms.CONTENT_URI, contentValuesOf(Sms.ADDRESS to "+15550001", Sms.BODY to "first line\nsecond line",
            Sms.DATE to 1_700_000_100_000L, Sms.TYPE to Sms.MESSAGE_TYPE_INBOX, Sms.READ to 1))
        // This body holds XML special characters and quotes, which sms.xml must escape and read
        // back unchanged.
        r.insert(Sms.CONTENT_URI, contentValuesOf(Sms.ADDRESS to "+15550002", Sms.BODY to "ok <&> \"quoted\"",
            Sms.DATE to 1_700_000_200_000L, Sms.TYPE to Sms.MESSAGE_TYPE_SENT, Sms.READ to 1))
        for (i in 1..2) r.insert(Calls.CONTENT_URI, contentValuesOf(Calls.NUMBER to "+1555000$i",
            Calls.DURATION to 60L * i, Calls.DATE to 1_700_000_300_000L * i, Calls.TYPE to Calls.INCOMING_TYPE))
        runBlocking {
            // One operation with one change, both under id op-1; records reads that id back as
            // manifestId.
            app.container.database.rollbackDao().createOperation(
                PendingOperationEntity("op-1", 1L, "KEPT", 2L, 3L),
                listOf(PendingChangeEntity("op-1", "com.example.bloat", 0, 3, true, "SAFE")),
            )
        }
    }

    /** What a restore must bring back, per provider and the ledger. */
    private fun records(): List<Any> = listOf(
        phone.contacts.table("data").map { it[Data.MIMETYPE] to it[Data.DATA1] }.toSet(),
        phone.calendar.table("events").map { listOf(it[Events.TITLE], it[Events.DTSTART], it[Events.DTEND]) },
        phone.sms.table("sms").map { listOf(it[Sms.ADDRESS], it[Sms.BODY], it[Sms.DATE], "${it[Sms.TYPE]}") },
        phone.calls.table("calls").map { listOf(it[Calls.NUMBER], "${it[Calls.DURATION]}", it[Calls.DATE]) },
        runBlocking { app.container.database.rollbackDao().allOperations().map { it.manifestId } },
    )

    /**
     * Launches MainActivity with an explicit intent and taps the backup entry; waitForIdle lets
     * the Backup screen compose before callers look for its nodes.
     */
    private fun launchBackupScreen(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
            rule.onNodeWithTag("pbwc:backup-entry").performScrollTo().performClick()
            rule.waitForIdle()
        }

    /**
     * Clicking the button makes the app start a folder request for a result; the shadow hands that
     * request back, it must ask for a document tree, and it is answered RESULT_OK with uri as the
     * system picker would.
     */
    private fun ActivityScenario<MainActivity>.pickFolder(button: String, uri: Uri) {
        rule.onNodeWithTag(button).performScrollTo().performClick()
        onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Polls up to 10 s for any node whose text contains text, since backup and restore finish
     * asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Picks the provider's tree root, which is folder, then returns the run directory the backup
     * made there; single fails if there is none or more than one.
     */
    private fun ActivityScenario<MainActivity>.backUp(): File {
        pickFolder(PbwcTestTags.BACKUP_RUN_BUTTON, documents.treeUri())
        waitFor("Backup complete")
        return folder.listFiles()!!.single { it.isDirectory && it.name.startsWith("phone-sentry-backup-") }
    }

    @Test fun backupWritesEveryGrantedTypeWithManifest() {
        seed()
        shadowOf(app).grantPermissions(*readWrite)
        launchBackupScreen().use { scenario ->
            // Without its permission the call log offers Grant permission and is not included.
            val calls = hasAnyAncestor(hasTestTag(PbwcTestTags.backupTypeCard("calls")))
            rule.onNodeWithTag(PbwcTestTags.backupTypeCheckbox("calls")).assertIsOff()
            rule.onNode(hasText("Grant permission") and calls).performScrollTo().performClick()
            scenario.onActivity {
                // The button asks only for READ_CALL_LOG, not the write permission the restore
                // test grants.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.READ_CALL_LOG), request.requestedPermissions.toList())
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                // Robolectric records the permission request without answering it, so the
                // permission is granted on the shadow and the deprecated callback is called with a
                // granted result.
                @Suppress("DEPRECATION")
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // The button leaves the calls card once the grant is seen; only then is the checkbox
            // ticked.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Grant permission") and calls).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithTag(PbwcTestTags.backupTypeCheckbox("calls")).performScrollTo().performClick()

            val run = scenario.backUp()
            // Six files: one per data type, the ledger and the manifest.
            assertEquals(setOf("contacts.vcf", "calendar.ics", "sms.xml", "calls.xml", "debloat-ledger.json",
                "manifest.json"), run.list()!!.toSet())
            val entries = JSONObject(File(run, "manifest.json").readText()).getJSONArray("entries")
            // Maps each manifest entry's dataType to its count, e.g. contacts to 3 from the three
            // seeded contacts.
            val counts = (0 until entries.length()).associate { entries.getJSONObject(it).let { e -> e.getString("dataType") to e.getInt("count") } }
            assertEquals(mapOf("contacts" to 3, "calendar" to 2, "sms" to 2, "calls" to 2, "ledger" to 1), counts)
            assertTrue(File(run, "contacts.vcf").readText().contains("c2@example.org"))
            // The summary counts the call log too, so the type enabled after the grant was
            // included.
            rule.onNodeWithText("Call log: 2 items").assertExists()
        }
    }

    @Test fun restoreAddsEachRecordOnceAndSmsNeedsTheRole() {
        seed()
        // Everything is granted, call log write included, so only the SMS role can hold back a
        // restore step.
        shadowOf(app).grantPermissions(*readWrite, *callLog)
        launchBackupScreen().use { scenario ->
            val run = scenario.backUp()
            // Snapshot of the seeded data: contacts as a set of MIME type and value pairs, since
            // raw ids and row order may differ after a restore, numeric TYPE and DURATION in
            // string form so the number type read back does not matter, and last the ledger's
            // manifest ids.
            val original = records()
            // An empty phone: fresh providers, an empty ledger.
            phone = PhoneProviders()
            // The ledger is emptied off the main thread, as in seed.
            thread { app.container.database.clearAllTables() }.join()
            // The run's own subdirectory under the tree root, which is what the restore is pointed
            // at.
            val runUri = documents.treeUri("root/${run.name}")

            fun restore(vararg lines: String) {
                // Closes the previous result screen with Done before picking again.
                rule.onNodeWithText("Done").performClick()
                scenario.pickFolder(PbwcTestTags.BACKUP_RESTORE_BUTTON, runUri)
                waitFor("Restore from this backup?")
                // The confirmation lists each type with its count from the backup, and these are
                // checked before confirming.
                for (t in listOf("Contacts · 3 items", "Calendar · 2 items", "SMS messages · 2 items",
                        "Call log · 2 items", "Debloat ledger · 1 item")) rule.onNodeWithText(t).assertExists()
                rule.onNodeWithTag(PbwcTestTags.BACKUP_RESTORE_CONFIRM_BUTTON).performClick()
                waitFor("Restore complete")
                lines.forEach { rule.onNodeWithText(it).assertExists() }
            }
            // Without the default-SMS role the SMS restore is refused; the rest is restored.
            restore("SMS messages: Needs SMS role", "Contacts: 3 items added", "Debloat ledger: 1 item added")
            // Index 2 of records is the SMS table, still empty after the refused step.
            assertEquals(emptyList<Any>(), records()[2])
            // Making this app the default SMS package gives it the role the SMS restore asks for.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
            // The second run adds only the SMS messages; contacts and calls already present count
            // as 0 added, so every record exists exactly once.
            restore("SMS messages: 2 items added", "Contacts: 0 items added", "Call log: 0 items added")
            assertEquals(original, records())
            // A third run adds nothing, so restoring again never duplicates a record.
            restore("SMS messages: 0 items added", "Calendar: 0 items added")
            assertEquals(original, records())
        }
    }
}
