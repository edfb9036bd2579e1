/*
 * Counts backup items per data type and skips types that can't be read right now. At construction
 * it builds one repository per type from the context's ContentResolver, and the ledger repository
 * from the RollbackDao. counts asks BackupAvailability.forType about each type against the
 * snapshot the caller passes in, and queries only the types that come back Available.
 */
package org.dalbelio.phonesentry.backup

import android.content.ContentResolver
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dalbelio.phonesentry.backup.model.BackupDataType
import org.dalbelio.phonesentry.data.RollbackDao

/**
 * Reads per-type backup item counts. Types that are unreadable right now report
 * [COUNT_UNAVAILABLE] instead of a count.
 */
class BackupInspector(
    private val context: Context,
    rollbackDao: RollbackDao,
) {
    private val resolver: ContentResolver = context.contentResolver
    private val contacts = ContactsRepository(resolver)
    private val calendar = CalendarRepository(resolver)
    private val sms = SmsRepository(resolver)
    private val calls = CallLogRepository(resolver)
    private val ledger = LedgerRepository(rollbackDao)

    /**
     * Reads permission state at call time. counts uses whatever snapshot it is given, so an old
     * snapshot gives old verdicts.
     */
    fun snapshot(): PermissionSnapshot = BackupPermissions.snapshot(context)

    /**
     * Live row count per type, or [COUNT_UNAVAILABLE] for a type that is currently unreadable.
     */
    suspend fun counts(snapshot: PermissionSnapshot): Map<BackupDataType, Int> = withContext(Dispatchers.IO) {
        // Every BackupDataType entry becomes a key, so the map is never missing a type. Unreadable
        // types map to COUNT_UNAVAILABLE, and all count queries run on the IO dispatcher.
        BackupDataType.entries.associateWith { type ->
            when (BackupAvailability.forType(type, snapshot)) {
                is Availability.Available -> when (type) {
                    BackupDataType.CONTACTS -> contacts.count()
                    BackupDataType.CALENDAR -> calendar.count()
                    BackupDataType.SMS -> sms.count()
                    BackupDataType.CALLS -> calls.count()
                    BackupDataType.LEDGER -> ledger.count()
                }
                else -> COUNT_UNAVAILABLE
            }
        }
    }

    companion object {
        /**
         * Sentinel kept apart from 0, so an unreadable type isn't reported as empty.
         */
        const val COUNT_UNAVAILABLE = -1
    }
}
