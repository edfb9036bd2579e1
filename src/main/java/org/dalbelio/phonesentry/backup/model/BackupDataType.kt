package org.dalbelio.phonesentry.backup.model

/**
 * The data domains that can be backed up. Each maps to a fixed file inside a
 * backup.
 */
enum class BackupDataType(val id: String, val fileName: String, val label: String) {
    CONTACTS("contacts", "contacts.vcf", "Contacts"),
    CALENDAR("calendar", "calendar.ics", "Calendar"),
    SMS("sms", "sms.xml", "SMS messages"),
    CALLS("calls", "calls.xml", "Call log"),

    /** The Debloat ledger is backed up too. */
    LEDGER("ledger", "debloat-ledger.json", "Debloat ledger");

    companion object {
        /**
         * Unknown ids give null rather than throwing. Manifests store these id strings, so
         * changing one stops manifests written earlier from matching.
         */
        fun fromId(id: String): BackupDataType? = entries.firstOrNull { it.id == id }
    }
}
