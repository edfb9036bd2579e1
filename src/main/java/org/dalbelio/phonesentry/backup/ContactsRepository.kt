/*
 * Moves contacts in both directions between the Android contacts provider and Contact values.
 * read() queries the Data table for five row kinds, sorted by contact id. It folds each contact's
 * rows into a MutableContact and converts it to a Contact at the end. write() first calls read()
 * to gather the dedup keys of existing contacts and hands them, with the input, to Dedup. It then
 * inserts the contacts that come back in batches of WRITE_CHUNK, each as a RawContacts insert
 * followed by Data inserts that point back to it. count() is a separate row count.
 */
package org.dalbelio.phonesentry.backup

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.provider.ContactsContract
import android.util.Log
import org.dalbelio.phonesentry.backup.model.Contact
import org.dalbelio.phonesentry.backup.model.ContactEmail
import org.dalbelio.phonesentry.backup.model.ContactPhone
import org.dalbelio.phonesentry.backup.model.Dedup

/**
 * Android ContentProvider-backed contacts IO. Reads the Data table (one row per
 * name/phone/email/org/note) and assembles per-contact [Contact] values; writes new
 * contacts with batched inserts. The dedup-key logic lives in
 * [org.dalbelio.phonesentry.backup.model.Dedup].
 */
class ContactsRepository(private val resolver: ContentResolver) {

    /** All contacts on the device. */
    fun read(): List<Contact> {
        // Keyed by contact id, so rows of one contact merge into one entry; insertion order plus
        // the ascending sort makes the result ordered by contact id.
        val map = LinkedHashMap<Long, MutableContact>()
        // Only six columns are fetched; the Phone and StructuredName constants stand in for the
        // generic data columns that every MIME type shares.
        val proj = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        )
        // The five placeholders match the five MIME types in args, one to one; adding a kind needs
        // both a new "?" and a new arg.
        val sel = "${ContactsContract.Data.MIMETYPE} IN (?,?,?,?,?)"
        val args = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        )
        // Any exception, including a missing column, is logged and swallowed; contacts assembled
        // before the failure are still returned, so a failed read can yield a partial or empty
        // list.
        runCatching {
        resolver.query(ContactsContract.Data.CONTENT_URI, proj, sel, args,
            "${ContactsContract.Data.CONTACT_ID} ASC")?.use { c ->
            val iId = c.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)
            val iMime = c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)
            val iDisp = c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME)
            val iData = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val iData2 = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)
            val iData3 = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            while (c.moveToNext()) {
                val id = c.getLong(iId)
                // Each row either creates a contact or extends an existing one.
                val mc = map.getOrPut(id) { MutableContact() }
                // Display name is taken from the first row of the contact that has a non-null
                // value; later rows do not overwrite it.
                if (mc.displayName.isEmpty()) mc.displayName = c.getString(iDisp) ?: ""
                // data1/data2/data3 hold different fields depending on the row's MIME type
                when (c.getString(iMime)) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // On a name row the second data column holds the given name, so iData2 is
                        // read as a string here but as an int type code on phone and email rows.
                        mc.given = c.getString(iData2) ?: ""
                        mc.family = c.getString(iData3) ?: ""
                    }
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        val n = c.getString(iData) ?: ""
                        // Blank numbers are dropped, and the type code becomes a label, for
                        // example TYPE_FAX_HOME becomes "FAX".
                        if (n.isNotBlank()) mc.phones += ContactPhone(n, phoneLabel(c.getInt(iData2)))
                    }
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                        val e = c.getString(iData) ?: ""
                        if (e.isNotBlank()) mc.emails += ContactEmail(e, emailLabel(c.getInt(iData2)))
                    }
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                        mc.org = c.getString(iData) ?: ""
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE ->
                        mc.note = c.getString(iData) ?: ""
                }
            }
        }
        }.onFailure { Log.d(TAG, "contacts read failed: ${it.message}") }
        // A null cursor or a failed query leaves the map empty, giving an empty list.
        return map.values.map { it.toContact() }
    }

    /** Number of contacts currently on the device, or -1 if unavailable. */
    fun count(): Int = runCatching {
        // Counts rows of the Contacts table, not Data rows; a null cursor or an exception both
        // give -1.
        resolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID),
            null, null, null)?.use { it.count } ?: -1
    }.getOrDefault(-1)

    /** Write contacts in batches; returns the number of contacts actually inserted. */
    fun write(contacts: List<Contact>): Int {
        // Dedup against the keys of all contacts already on the device.
        val seen = read().flatMap { Dedup.contactDedupKeys(it) }.toMutableSet()
        // Only chunks whose applyBatch returns without throwing add to this count.
        var inserted = 0
        // Example: if Dedup returns 120 contacts, they go out as batches of 50, 50 and 20; if the
        // second batch throws, write returns 70.
        for (chunk in Dedup.selectNewContacts(contacts, seen).chunked(WRITE_CHUNK)) {
            // A fresh list per chunk keeps back-reference indexes relative to this batch only.
            val ops = ArrayList<ContentProviderOperation>()
            for (c in chunk) appendInsertOps(ops, c)
            runCatching {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops)
            }.onFailure { Log.d(TAG, "contacts write batch failed: ${it.message}") }
                .onSuccess { inserted += chunk.size }
        }
        // Counts the contacts of every chunk whose batch applied without an exception.
        return inserted
    }

    /**
     * Appends one contact's operations; the RawContacts insert must come first, because every Data
     * insert for the contact refers back to its position.
     */
    private fun appendInsertOps(ops: ArrayList<ContentProviderOperation>, c: Contact) {
        // Index the raw contact insert will occupy. Example: a contact with a name and two phones
        // uses ops 0 to 3, so the next contact gets raw = 4.
        val raw = ops.size
        ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build()
        // The name row is always written, even when display, given and family names are all empty.
        ops += dataInsert(raw)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, c.displayName)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c.givenName.ifBlank { null })
            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c.familyName.ifBlank { null })
            .build()
        // One Data row per phone, with the label turned back into a provider type code by
        // phoneType.
        for (p in c.phones) {
            ops += dataInsert(raw)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p.number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType(p.type))
                .build()
        }
        for (e in c.emails) {
            ops += dataInsert(raw)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, e.address)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType(e.type))
                .build()
        }
        // Organization and note rows are written only when non-blank, matching the empty-string
        // defaults that read() produces.
        if (c.organization.isNotBlank()) {
            ops += dataInsert(raw)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, c.organization)
                .build()
        }
        if (c.note.isNotBlank()) {
            ops += dataInsert(raw)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, c.note)
                .build()
        }
    }

    /** A Data-table insert whose RAW_CONTACT_ID back-references the RawContacts insert at [rawIndex]. */
    private fun dataInsert(rawIndex: Int): ContentProviderOperation.Builder =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex)

    /**
     * Type code to label. Codes not listed, such as TYPE_OTHER or a zero from a missing type,
     * become "OTHER".
     */
    private fun phoneLabel(type: Int): String = when (type) {
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "CELL"
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "HOME"
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "WORK"
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "FAX"
        else -> "OTHER"
    }

    /**
     * Label to type code, ignoring case. "FAX" always maps to TYPE_FAX_WORK, so a home fax that
     * was read and then written back becomes a work fax.
     */
    private fun phoneType(label: String): Int = when (label.uppercase()) {
        "MOBILE", "CELL" -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
        "HOME" -> ContactsContract.CommonDataKinds.Phone.TYPE_HOME
        "WORK" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK
        "FAX" -> ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
        else -> ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
    }

    /**
     * Only home and work survive; any other email type code becomes "OTHER".
     */
    private fun emailLabel(type: Int): String = when (type) {
        ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "HOME"
        ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "WORK"
        else -> "OTHER"
    }

    /**
     * Unknown labels fall back to TYPE_OTHER, so the labels emailLabel produces always round-trip.
     */
    private fun emailType(label: String): Int = when (label.uppercase()) {
        "HOME" -> ContactsContract.CommonDataKinds.Email.TYPE_HOME
        "WORK" -> ContactsContract.CommonDataKinds.Email.TYPE_WORK
        else -> ContactsContract.CommonDataKinds.Email.TYPE_OTHER
    }

    /**
     * Holds one contact's rows while the cursor is walked. Phones and emails accumulate, and the
     * scalar fields keep the last value read.
     */
    private class MutableContact {
        var displayName: String = ""
        var given: String = ""
        var family: String = ""
        var org: String = ""
        var note: String = ""
        val phones = ArrayList<ContactPhone>()
        val emails = ArrayList<ContactEmail>()
        /**
         * With no display name, falls back to "given family", trimmed. Example: given "Ada" with
         * an empty family name gives "Ada".
         */
        fun toContact(): Contact = Contact(
            displayName = if (displayName.isNotBlank()) displayName else "$given $family".trim(),
            givenName = given, familyName = family,
            phones = phones.toList(), emails = emails.toList(),
            organization = org, note = note,
        )
    }

    companion object {
        private const val TAG = "ContactsRepository"
        /**
         * Contacts per batch, not operations; a batch's operation count depends on how many phones
         * and emails each contact has.
         */
        private const val WRITE_CHUNK = 50
    }
}
