/*
 * Backs up the user's chosen phone data into a new, time-stamped folder inside a storage tree the
 * user picked. run() takes one permission snapshot, creates the run folder, then for each selected
 * type either records a skip or serializes the repository's records and writes one file. Record
 * counts of the files that were written are collected in declaration order and written last as
 * manifest.json. Builder wires every repository and the store from one Context and lets the clock
 * be replaced, and that clock sets both the folder name and the manifest timestamp.
 */
package org.dalbelio.phonesentry.backup

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.dalbelio.phonesentry.backup.model.BackupDataType
import org.dalbelio.phonesentry.backup.model.BackupManifestCodec
import org.dalbelio.phonesentry.backup.model.ICalCodec
import org.dalbelio.phonesentry.backup.model.LedgerJsonCodec
import org.dalbelio.phonesentry.backup.model.SmsBackupXmlCodec
import org.dalbelio.phonesentry.backup.model.VCardCodec
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.RollbackDao

/**
 * Backup engine: serializes each selected data type, writes the files into a
 * fresh run folder of the user-granted tree, and writes a `manifest.json`
 * manifest with per-file record counts.
 * Per-type progress events go through [AnalyticsRecorder].
 * All data access goes through the repositories.
 */
class BackupManager private constructor(
    private val context: Context,
    private val analytics: AnalyticsRecorder,
    private val store: SafBackupStore,
    private val contacts: ContactsRepository,
    private val calendar: CalendarRepository,
    private val sms: SmsRepository,
    private val calls: CallLogRepository,
    private val ledger: LedgerRepository,
    private val clock: () -> Long,
) {

    /** Per-type result of a backup run. */
    data class TypeOutcome(
        val type: BackupDataType,
        val count: Int,
        val written: Boolean,
        val availability: Availability,
    )

    /** [folderName] is null when the run folder could not be created. */
    data class BackupResult(
        val folderName: String?,
        val outcomes: List<TypeOutcome>,
    ) {
        /**
         * False when the run folder could not be created, when every type was skipped, or when
         * every write failed; the manifest's own write does not count.
         */
        val anyWritten: Boolean get() = outcomes.any { it.written }
    }

    /**
     * Writes the selected types into a new run folder under [treeUri]. Types
     * whose prerequisite permission/role is missing are SKIPPED (recorded in
     * the outcomes), never silently exported empty.
     */
    suspend fun run(treeUri: Uri, selected: Set<BackupDataType>): BackupResult =
        withContext(Dispatchers.IO) {
            // Taken once, so every type in this run is judged against the same grants even if the
            // user revokes one midway.
            val snapshot = BackupPermissions.snapshot(context)
            val folderName = folderName()
            val folder = store.createRunFolder(treeUri, folderName)
            if (folder == null) {
                // No folder means nothing is written and no manifest exists; each selected type
                // still gets an outcome carrying its real availability, so the caller can explain
                // why.
                val outcomes = selected.map { skipped(it, snapshot) }
                return@withContext BackupResult(folderName = null, outcomes = outcomes)
            }

            val outcomes = mutableListOf<TypeOutcome>()
            val files = linkedMapOf<BackupDataType, Int>()
            // Walking entries instead of selected keeps outcomes and manifest entries in enum
            // declaration order, whatever order the set iterates in.
            for (type in BackupDataType.entries) {
                if (type !in selected) continue
                val availability = BackupAvailability.forType(type, snapshot)
                if (availability !is Availability.Available) {
                    // A skipped type emits only this event, never backupStarted, and is reported
                    // with count 0.
                    analytics.backupPermissionDenied(type.id)
                    outcomes += TypeOutcome(type, 0, false, availability)
                    continue
                }
                analytics.backupStarted(type.id)
                // Each repository is read in full and the whole file body is built as a single
                // string before anything is written.
                val (count, body, mime) = serializeType(type)
                val written = store.writeText(folder, type.fileName, mime, body)
                // A failed write still returns an outcome with the real count but written=false.
                // It stays out of files, so the manifest lists only files that were actually
                // written.
                if (written) {
                    files[type] = count
                    analytics.backupCompleted(type.id, count)
                }
                outcomes += TypeOutcome(type, count, written, availability)
            }

            // Runs even when files is empty, producing a manifest with no entries. Its write
            // result is ignored.
            writeManifest(folder, folderName, files)
            BackupResult(folderName = folderName, outcomes = outcomes)
        }

    /**
     * Returns (record count, file body, MIME type). The when has no else, so adding an enum entry
     * forces a new branch here.
     */
    private suspend fun serializeType(type: BackupDataType): Triple<Int, String, String> =
        when (type) {
            BackupDataType.CONTACTS -> {
                val records = contacts.read()
                Triple(records.size, VCardCodec.serialize(records), SafBackupStore.MIME_VCARD)
            }
            BackupDataType.CALENDAR -> {
                val records = calendar.read()
                Triple(records.size, ICalCodec.serialize(records), SafBackupStore.MIME_ICAL)
            }
            // SMS and call log go through the same XML codec with different serializers, and both
            // are saved as MIME_XML.
            BackupDataType.SMS -> {
                val records = sms.read()
                Triple(records.size, SmsBackupXmlCodec.serializeSms(records), SafBackupStore.MIME_XML)
            }
            BackupDataType.CALLS -> {
                val records = calls.read()
                Triple(records.size, SmsBackupXmlCodec.serializeCalls(records), SafBackupStore.MIME_XML)
            }
            BackupDataType.LEDGER -> {
                val records = ledger.read()
                Triple(records.size, LedgerJsonCodec.serialize(records), SafBackupStore.MIME_JSON)
            }
        }

    private fun writeManifest(
        folder: DocumentFile,
        folderName: String,
        files: Map<BackupDataType, Int>,
    ) {
        // If the package lookup throws, the manifest falls back to version name "unknown" and code
        // 0 instead of failing the backup.
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        // clock() is read again here, so the manifest time can be later than the stamp in the
        // folder name.
        val manifest = BackupManifestCodec.build(
            appVersion?.versionName ?: "unknown",
            appVersion?.longVersionCode?.toInt() ?: 0,
            clock(),
            folderName,
            files,
        )
        store.writeText(
            folder, MANIFEST_FILE, SafBackupStore.MIME_JSON, BackupManifestCodec.serialize(manifest),
        )
    }

    private fun skipped(type: BackupDataType, snapshot: PermissionSnapshot) =
        TypeOutcome(type, 0, written = false, availability = BackupAvailability.forType(type, snapshot))

    private fun folderName(): String {
        // With clock() = 0 and a UTC default zone, the name is
        // phone-sentry-backup-1970-01-01-000000. The zone is the device's, and two runs within the
        // same second get the same name.
        val stamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli(clock()), ZoneId.systemDefault())
            .format(FOLDER_FORMAT)
        return "$FOLDER_PREFIX$stamp"
    }

    /** True iff [dir] contains the file for [type] ([type]`.fileName`). */
    fun fileExists(dir: DocumentFile, type: BackupDataType): Boolean =
        store.hasFile(dir, type.fileName)

    /** Fluent builder: wires the store and repositories from [context]. */
    class Builder(
        private val context: Context,
        private val analytics: AnalyticsRecorder,
        private val rollbackDao: RollbackDao,
    ) {
        // Defaults to wall time; clock() swaps it, for example to pin folder names.
        private var clock: () -> Long = { System.currentTimeMillis() }

        fun clock(clock: () -> Long): Builder {
            this.clock = clock
            return this
        }

        // The store and the manager keep the application context, and every ContentResolver-backed
        // repository shares the same context's resolver.
        fun build(): BackupManager = BackupManager(
            context = context.applicationContext,
            analytics = analytics,
            store = SafBackupStore(context.applicationContext),
            contacts = ContactsRepository(context.contentResolver),
            calendar = CalendarRepository(context.contentResolver),
            sms = SmsRepository(context.contentResolver),
            calls = CallLogRepository(context.contentResolver),
            ledger = LedgerRepository(rollbackDao),
            clock = clock,
        )
    }

    companion object {
        /**
         * Public so callers can locate the manifest inside a run folder.
         */
        const val MANIFEST_FILE = "manifest.json"
        private const val FOLDER_PREFIX = "phone-sentry-backup-"
        private val FOLDER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss")
    }
}
