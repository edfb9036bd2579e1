// Stands in for the phone's Contacts, Calendar, SMS and Call-log content providers (the system
// contacts, calendar and telephony providers): in-memory tables under Robolectric, with only the
// URIs, columns and operations the app's backup repositories use (query, insert, applyBatch).
package org.dalbelio.phonesentry.testhost

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import org.robolectric.Robolectric

/** Rows per table (the Uri's first path segment, or the authority for `content://sms`). */
open class TableProvider : ContentProvider() {
    val tables = HashMap<String, MutableList<MutableMap<String, Any?>>>()

    fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    private fun name(uri: Uri) = uri.pathSegments.firstOrNull() ?: uri.authority!!

    /** The rows a query sees; a provider with joined views overrides it. */
    open fun rows(table: String): List<Map<String, Any?>> = table(table)

    override fun onCreate() = true

    // Synchronized like a real provider's database: the app queries counts while a restore inserts.
    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        var rows = rows(name(uri)).filter { matches(it, selection, args) }
        // Sorting uses only the first word of the sort order, ascending by number, so DESC is
        // ignored and non-numeric columns give no order; a real provider applies the whole SQL
        // ORDER BY clause.
        sort?.let { s -> rows = rows.sortedBy { (it[s.substringBefore(' ')] as? Number)?.toLong() } }
        val cols = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    /** The two selections the repositories send: `col IN (?,..)` and `col >= ?`. */
    private fun matches(row: Map<String, Any?>, selection: String?, args: Array<String>?): Boolean {
        // Only `col IN (?,..)` and `col >= ?` are understood; any other selection is read as an IN
        // test on its first word, where a real provider runs it as an SQL WHERE clause.
        if (selection == null) return true
        val col = selection.substringBefore(' ')
        return if (selection.endsWith(">= ?")) (row[col] as Number).toLong() >= args!![0].toLong()
        else row[col]?.toString() in args!!
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = table(name(uri))
        val id = rows.size + 1L
        rows += values!!.valueSet().associateTo(mutableMapOf<String, Any?>("_id" to id)) { it.key to it.value }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Delete and update change no rows and return 0, unlike the real providers, which remove or
     * change the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Raw contacts and data rows; `contacts` lists the raw contacts, `data` adds contact_id and display_name. */
class ContactsStandIn : TableProvider() {
    /**
     * Here `contacts` gives one row per raw contact, and contact_id equals the raw contact id,
     * whereas the real contacts provider merges raw contacts into aggregate contacts.
     */
    override fun rows(table: String): List<Map<String, Any?>> = when (table) {
        "contacts" -> table("raw_contacts")
        "data" -> table("data").map { row ->
            val raw = row[ContactsContract.Data.RAW_CONTACT_ID]
            val name = table("data").firstOrNull {
                it[ContactsContract.Data.RAW_CONTACT_ID] == raw &&
                    it[ContactsContract.Data.MIMETYPE] == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            }
            row + mapOf(ContactsContract.Data.CONTACT_ID to raw,
                ContactsContract.Data.DISPLAY_NAME to name?.get(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
        }
        else -> table(table)
    }
}

/** Events and calendars; one local calendar the owner may write to is there from the start. */
class CalendarStandIn : TableProvider() {
    override fun onCreate(): Boolean {
        table("calendars") += mutableMapOf<String, Any?>(CalendarContract.Calendars._ID to 1L,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL to CalendarContract.Calendars.CAL_ACCESS_OWNER)
        return true
    }
}

class SmsStandIn : TableProvider()
class CallLogStandIn : TableProvider()

/** The four providers, freshly registered (empty) under their authorities. */
class PhoneProviders {
    val contacts: ContactsStandIn = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
    val calendar: CalendarStandIn = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
    val sms: SmsStandIn = Robolectric.setupContentProvider(SmsStandIn::class.java, Telephony.Sms.CONTENT_URI.authority)
    val calls: CallLogStandIn = Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
}
