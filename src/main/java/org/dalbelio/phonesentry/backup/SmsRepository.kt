/*
 * Reads every SMS row from the provider into a list ordered by date ascending, reports the row
 * count, and inserts backup messages that are not already on the device. write first calls read to
 * collect the existing keys, then passes the incoming list and those keys to Dedup.selectNewSms.
 * Each insert stands alone, so one failed insert does not stop the rest.
 */
package org.dalbelio.phonesentry.backup

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.Telephony
import android.util.Log

import org.dalbelio.phonesentry.backup.model.Dedup
import org.dalbelio.phonesentry.backup.model.SmsMessage
import org.dalbelio.phonesentry.backup.model.SmsType

/**
 * SMS read/write against [Telephony.Sms] through the [ContentResolver].
 *
 * [write] only inserts when the caller reports the app as the default SMS app;
 * otherwise it is an honest no-op. Each op is guarded so failure yields an
 * empty or sentinel result.
 */
class SmsRepository(private val resolver: ContentResolver) {

    /** Read all messages, oldest first. Returns [] on failure. */
    fun read(): List<SmsMessage> {
        // The list is created outside runCatching, so if the cursor throws partway through, the
        // rows already read are still returned rather than an empty list.
        val out = mutableListOf<SmsMessage>()
        runCatching {
            resolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY,
                    Telephony.Sms.DATE,
                    Telephony.Sms.TYPE,
                    Telephony.Sms.READ,
                    Telephony.Sms.DATE_SENT,
                    Telephony.Sms.SUBJECT,
                    Telephony.Sms.PROTOCOL,
                    Telephony.Sms.STATUS,
                    Telephony.Sms.LOCKED,
                ),
                null,
                null,
                "${Telephony.Sms.DATE} ASC",
            )?.use { c ->
                val iAddr = c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                // Column indexes are resolved once, before the loop; getColumnIndexOrThrow throws
                // if a column is absent, and runCatching turns that into an empty result.
                val iBody = c.getColumnIndexOrThrow(Telephony.Sms.BODY)
                val iDate = c.getColumnIndexOrThrow(Telephony.Sms.DATE)
                val iType = c.getColumnIndexOrThrow(Telephony.Sms.TYPE)
                val iRead = c.getColumnIndexOrThrow(Telephony.Sms.READ)
                val iDateSent = c.getColumnIndexOrThrow(Telephony.Sms.DATE_SENT)
                val iSubject = c.getColumnIndexOrThrow(Telephony.Sms.SUBJECT)
                val iProtocol = c.getColumnIndexOrThrow(Telephony.Sms.PROTOCOL)
                val iStatus = c.getColumnIndexOrThrow(Telephony.Sms.STATUS)
                val iLocked = c.getColumnIndexOrThrow(Telephony.Sms.LOCKED)
                // Nullable columns get fixed fallbacks: null address, body or subject become empty
                // strings, a null DATE_SENT or PROTOCOL becomes 0, and a null STATUS becomes -1,
                // so a row with no status reads as status -1.
                while (c.moveToNext()) {
                    out.add(
                        SmsMessage(
                            address = c.getString(iAddr).orEmpty(),
                            body = c.getString(iBody).orEmpty(),
                            dateMillis = c.getLong(iDate),
                            type = SmsType.fromCode(c.getInt(iType)),
                            read = c.getInt(iRead) != 0,
                            dateSentMillis = if (c.isNull(iDateSent)) 0L else c.getLong(iDateSent),
                            subject = c.getString(iSubject).orEmpty(),
                            protocol = if (c.isNull(iProtocol)) 0 else c.getInt(iProtocol),
                            status = if (c.isNull(iStatus)) -1 else c.getInt(iStatus),
                            locked = c.getInt(iLocked) != 0,
                        ),
                    )
                }
            }
        }.onFailure { Log.d(TAG, "sms read failed: ${it.message}") }
        return out
    }

    /** Total SMS row count. -1 if the query yields no cursor or fails. */
    fun count(): Int = runCatching {
        // A null cursor gives -1 rather than 0, so a failed query can be told apart from an empty
        // table.
        resolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID), null, null, null)
            ?.use { it.count } ?: -1
    }.getOrDefault(-1)

    /**
     * Write missing messages, de-duplicating against [Dedup.smsKey]. Only
     * performs inserts when [isDefaultSmsApp]; otherwise returns 0 untouched.
     * Returns the number of rows actually inserted.
     */
    fun write(messages: List<SmsMessage>, isDefaultSmsApp: Boolean): Int {
        if (!isDefaultSmsApp) {
            Log.d(TAG, "not default SMS app; refusing to write (honest no-op)")
            return 0
        }
        // The keys come from a fresh full read on every call, so each write costs one full pass
        // over the inbox before any insert.
        val existingKeys = read().mapTo(HashSet()) { Dedup.smsKey(it) }
        val toInsert = Dedup.selectNewSms(messages, existingKeys)
        var inserted = 0
        for (m in toInsert) {
            runCatching {
                // Only address, body, date, type, read, date sent and a non-blank subject are
                // written; protocol, status and locked are read but never inserted.
                val values = ContentValues().apply {
                    put(Telephony.Sms.ADDRESS, m.address)
                    put(Telephony.Sms.BODY, m.body)
                    put(Telephony.Sms.DATE, m.dateMillis)
                    put(Telephony.Sms.TYPE, m.type.code)
                    put(Telephony.Sms.READ, if (m.read) 1 else 0)
                    put(Telephony.Sms.DATE_SENT, m.dateSentMillis)
                    if (m.subject.isNotBlank()) put(Telephony.Sms.SUBJECT, m.subject)
                }
                // Only a non-null Uri from insert counts as a success; a null return or an
                // exception leaves the counter unchanged.
                resolver.insert(Telephony.Sms.CONTENT_URI, values)
            }.onSuccess { if (it != null) inserted++ }.onFailure { Log.d(TAG, "sms insert failed: ${it.message}") }
        }
        // The count can be smaller than the number of messages Dedup selected, because failed or
        // null inserts are not counted.
        return inserted
    }

    companion object {
        private const val TAG = "SmsRepository"
    }
}
