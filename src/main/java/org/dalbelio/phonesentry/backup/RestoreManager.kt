/*
 * Previews and restores a backup folder on the IO dispatcher: `preview` reads the manifest and
 * each type's file only to count records, while `restore` reads the same files and hands the
 * parsed records to one repository per type. `restore` takes one permission snapshot, then for
 * each selected type checks that the file exists and that the type is available before writing and
 * recording analytics. `Builder` is the only way to construct it.
 */
package org.dalbelio.phonesentry.backup

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dalbelio.phonesentry.backup.model.BackupDataType
import org.dalbelio.phonesentry.backup.model.BackupManifestCodec
import org.dalbelio.phonesentry.backup.model.ICalCodec
import org.dalbelio.phonesentry.backup.model.LedgerJsonCodec
import org.dalbelio.phonesentry.backup.model.ManifestParseResult
import org.dalbelio.phonesentry.backup.model.SmsBackupXmlCodec
import org.dalbelio.phonesentry.backup.model.VCardCodec
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.RollbackDao

/** Reads a backup folder and restores its data. Permission-gated, one repository per type. */
class RestoreManager private constructor(
    private val context: Context,
    private val analytics: AnalyticsRecorder,
    private val store: SafBackupStore,
    private val contacts: ContactsRepository,
    private val calendar: CalendarRepository,
    private val sms: SmsRepository,
    private val calls: CallLogRepository,
    private val ledger: LedgerRepository,
) {

    /**
     * `counts` holds an entry only for types whose file could be read, so `availableTypes` is the
     * set of files present, not the set of types that have permission.
     */
    data class Preview(
        val folderName: String,
        val manifestValid: Boolean,
        val counts: Map<BackupDataType, Int>,
    ) {
        val availableTypes: Set<BackupDataType> get() = counts.keys
    }

    /** Scan the SAF folder (read, never write), parsing the manifest and per-type files for counts. */
    suspend fun preview(folderUri: Uri): Preview? = withContext(Dispatchers.IO) {
        val root = store.openFolder(folderUri) ?: return@withContext null
        val manifest = store.readText(root, BackupManager.MANIFEST_FILE)
        // A missing manifest yields null, which is not `Valid`, so `manifestValid` is false both
        // when the manifest is absent and when it fails to parse.
        val manifestValid = manifest?.let { BackupManifestCodec.parse(it) } is ManifestParseResult.Valid
        val counts = mutableMapOf<BackupDataType, Int>()
        for (type in BackupDataType.entries) {
            val raw = store.readText(root, type.fileName) ?: continue
            counts[type] = parseCount(type, raw)
        }
        // Falls back to "backup" when the folder has no name.
        Preview(root.name ?: "backup", manifestValid, counts)
    }

    /**
     * `attempted` is true only when the file existed and the type was `Available`, and `inserted`
     * is then the count returned by the repository.
     */
    data class TypeOutcome(
        val type: BackupDataType,
        val inserted: Int,
        val attempted: Boolean,
        val availability: Availability,
    )

    data class RestoreResult(val outcomes: List<TypeOutcome>)

    /** Restore the selected types. Types without permission are skipped (not crashed). */
    suspend fun restore(folderUri: Uri, selected: Set<BackupDataType>): RestoreResult =
        withContext(Dispatchers.IO) {
            /**
             * A folder that cannot be opened gives an empty result, the same as selecting nothing.
             */
            val root = store.openFolder(folderUri) ?: return@withContext RestoreResult(emptyList())
            /**
             * Taken once, so every type is judged against the same permission state, and the same
             * snapshot is passed on to `writeType`.
             */
            val snapshot = BackupPermissions.snapshot(context)
            val outcomes = mutableListOf<TypeOutcome>()

            /**
             * Looping over `entries` rather than `selected` keeps outcomes in enum order, whatever
             * the order of the set.
             */
            for (type in BackupDataType.entries) {
                if (type !in selected) continue
                val availability = BackupAvailability.restoreAvailability(type, snapshot)
                val raw = store.readText(root, type.fileName)
                // The file check comes before the permission check, so a missing file never logs a
                // permission denial. Its outcome still carries the availability.
                if (raw == null) {
                    outcomes.add(TypeOutcome(type, 0, attempted = false, availability = availability))
                    continue
                }
                if (availability !is Availability.Available) {
                    analytics.backupPermissionDenied(type.id)
                    outcomes.add(TypeOutcome(type, 0, attempted = false, availability = availability))
                    continue
                }
                analytics.restoreStarted(type.id)
                val inserted = writeType(type, raw, snapshot)
                analytics.restoreCompleted(type.id, inserted)
                outcomes.add(TypeOutcome(type, inserted, attempted = true, availability = availability))
            }
            RestoreResult(outcomes)
        }

    /**
     * This parses the whole file just to count its records. Since `when` is used as an expression
     * over the enum, adding a type requires a new branch here and in `writeType`.
     */
    private fun parseCount(type: BackupDataType, raw: String): Int = when (type) {
        BackupDataType.CONTACTS -> VCardCodec.parse(raw).size
        BackupDataType.CALENDAR -> ICalCodec.parse(raw).size
        BackupDataType.SMS -> SmsBackupXmlCodec.parseSms(raw).size
        BackupDataType.CALLS -> SmsBackupXmlCodec.parseCalls(raw).size
        BackupDataType.LEDGER -> LedgerJsonCodec.parse(raw).size
    }

    /** SMS writes are told whether this app is the default SMS app. */
    private suspend fun writeType(type: BackupDataType, raw: String, snapshot: PermissionSnapshot): Int =
        when (type) {
            // The raw text is parsed again here rather than reused from `preview`, and each
            // repository's return value becomes `inserted`.
            BackupDataType.CONTACTS -> contacts.write(VCardCodec.parse(raw))
            BackupDataType.CALENDAR -> calendar.write(ICalCodec.parse(raw))
            BackupDataType.SMS -> sms.write(SmsBackupXmlCodec.parseSms(raw), isDefaultSmsApp = snapshot.isDefaultSmsApp)
            BackupDataType.CALLS -> calls.write(SmsBackupXmlCodec.parseCalls(raw))
            BackupDataType.LEDGER -> ledger.write(LedgerJsonCodec.parse(raw))
        }

    class Builder(
        private val context: Context,
        private val analytics: AnalyticsRecorder,
        private val rollbackDao: RollbackDao,
    ) {
        fun build(): RestoreManager {
            // The resolver comes from the given context, while the manager and store get the
            // application context.
            val resolver = context.contentResolver
            val app = context.applicationContext
            return RestoreManager(
                context = app,
                analytics = analytics,
                store = SafBackupStore(app),
                contacts = ContactsRepository(resolver),
                calendar = CalendarRepository(resolver),
                sms = SmsRepository(resolver),
                calls = CallLogRepository(resolver),
                ledger = LedgerRepository(rollbackDao),
            )
        }
    }
}
