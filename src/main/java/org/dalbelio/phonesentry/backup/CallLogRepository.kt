/*
 * Copies call records between the system call log and CallRecord values. read maps every
 * CallLog.Calls row in date order. write filters incoming records against keys built from a fresh
 * read and inserts the rest one by one, while count reports the row total. Provider errors are
 * logged, never thrown.
 */
package org.dalbelio.phonesentry.backup

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.CallLog
import android.util.Log
import org.dalbelio.phonesentry.backup.model.CallRecord
import org.dalbelio.phonesentry.backup.model.CallType
import org.dalbelio.phonesentry.backup.model.Dedup

/**
 * Read and write the call log via CallLog.Calls.
 *
 * A failed or refused insert is logged and counted as not written rather than thrown.
 */
class CallLogRepository(private val resolver: ContentResolver) {

    /**
     * A null cursor gives an empty list; an exception during the scan is logged and the records
     * read so far are returned.
     */
    fun read(): List<CallRecord> {
        val out = mutableListOf<CallRecord>()
        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER_PRESENTATION,
        )
        runCatching {
            resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} ASC")?.use { c ->
                val iNum = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                val iDur = c.getColumnIndexOrThrow(CallLog.Calls.DURATION)
                val iDate = c.getColumnIndexOrThrow(CallLog.Calls.DATE)
                val iType = c.getColumnIndexOrThrow(CallLog.Calls.TYPE)
                val iName = c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)
                val iPres = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER_PRESENTATION)
                // Null number and cached name become empty strings, and the integer TYPE code goes
                // through CallType.fromCode.
                while (c.moveToNext()) {
                    // A null NUMBER_PRESENTATION is read as 1, the CallLog value for an allowed number.
                    out += CallRecord(
                        number = c.getString(iNum).orEmpty(),
                        durationSeconds = c.getLong(iDur),
                        dateMillis = c.getLong(iDate),
                        type = CallType.fromCode(c.getInt(iType)),
                        contactName = c.getString(iName).orEmpty(),
                        presentation = if (c.isNull(iPres)) 1 else c.getInt(iPres),
                    )
                }
            }
        }.onFailure { Log.d(TAG, "call log read failed: ${it.message}") }
        return out
    }

    /**
     * -1 marks a null cursor or a failed query, distinct from an empty log.
     */
    fun count(): Int =
        runCatching {
            resolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID), null, null, null)?.use { it.count } ?: -1
        }.getOrDefault(-1)

    /**
     * Write [calls], skipping any already present here. Returns the number of
     * rows actually inserted; rows the provider refuses count as not written.
     */
    fun write(calls: List<CallRecord>): Int {
        // Existing keys come from a full read; if that read fails, no existing keys are available
        // to filter against.
        val existing = read().map(Dedup::callKey).toMutableSet()
        val novel = Dedup.selectNewCalls(calls, existing)
        var written = 0
        for (c in novel) {
            val values = ContentValues().apply {
                put(CallLog.Calls.NUMBER, c.number)
                put(CallLog.Calls.DURATION, c.durationSeconds)
                put(CallLog.Calls.DATE, c.dateMillis)
                // The type is stored as its integer code, the same value read maps back through
                // CallType.fromCode.
                put(CallLog.Calls.TYPE, c.type.code)
                put(CallLog.Calls.NUMBER_PRESENTATION, c.presentation)
                // A blank name is left out of the values rather than stored as an empty string.
                if (c.contactName.isNotBlank()) put(CallLog.Calls.CACHED_NAME, c.contactName)
            }
            // A null Uri counts as refused; exceptions are logged and the loop moves on to the
            // next record.
            runCatching { resolver.insert(CallLog.Calls.CONTENT_URI, values) }
                .onFailure { Log.d(TAG, "call insert failed: ${it.message}") }
                .onSuccess { if (it != null) written++ }
        }
        return written
    }

    companion object {
        private const val TAG = "CallLogRepository"
    }
}
