package org.dalbelio.phonesentry.backup.model

/**
 * Field-for-field dedup keys the restore uses to avoid inserting a record that already
 * exists. Keys are built from the *fields the model actually captures*. A record is
 * "the same" if its key matches, so re-running a restore is a no-op rather than a duplicate.
 */
object Dedup {

    /** E.164-ish canonical form: keep a leading `+`, strip every other non-digit. */
    fun normalizePhone(raw: String): String {
        val trimmed = raw.trim()
        val plus = trimmed.startsWith("+")
        // Digits only, so "+1 (555) 010-0199" becomes "+15550100199"; a '+' anywhere but the first
        // non-space position is dropped.
        val digits = trimmed.filter { it.isDigit() }
        return if (plus) "+$digits" else digits
    }

    private fun normalizeName(raw: String): String = raw.trim().lowercase().replace("\\s+".toRegex(), " ")

    private fun normalizeEmail(raw: String): String = raw.trim().lowercase()

    /**
     * A contact's natural identity: normalized display name plus its normalized phone
     * numbers and email addresses, one key per number/address. If any of these keys
     * already exists, the contact counts as already present.
     */
    fun contactDedupKeys(c: Contact): Set<String> {
        // A blank display name falls back to given plus family name; normalizeName trims and
        // collapses spaces, so a missing given name still yields a clean key.
        val name = normalizeName(c.displayName.ifBlank { "${c.givenName} ${c.familyName}" })
        val keys = linkedSetOf<String>()
        c.phones.forEach { keys += "$name|tel:${normalizePhone(it.number)}" }
        c.emails.forEach { keys += "$name|email:${normalizeEmail(it.address)}" }
        // A contact with no phones or emails still gets one key, so such contacts collapse by name
        // alone.
        if (keys.isEmpty()) keys += "$name|name-only"
        return keys
    }

    /**
     * Only the UID counts, so two events with one UID but different times are treated as the same
     * event.
     */
    fun eventKey(e: CalendarEvent): String = "uid:${e.uid.trim()}"

    fun callKey(c: CallRecord): String = "${normalizePhone(c.number)}|${c.dateMillis}|${c.durationSeconds}"

    /**
     * The body is compared verbatim, so a change in case or whitespace makes a distinct message.
     */
    fun smsKey(m: SmsMessage): String =
        "${normalizePhone(m.address)}|${m.dateMillis}|${m.type.code}|${m.body}"

    /**
     * Filter [incoming] to only records not already present, mutating [existingKeys] to add
     * each accepted record so duplicates *within* the incoming set are also collapsed (e.g.
     * two calls with the same number+time). Order of accepted records is preserved.
     */
    fun <T> selectNew(
        incoming: List<T>,
        existingKeys: MutableSet<String>,
        keysOf: (T) -> Set<String>,
    ): List<T> {
        val out = ArrayList<T>(incoming.size)
        for (item in incoming) {
            val keys = keysOf(item)
            // One matching key is enough to skip the whole item, and then none of its other keys
            // are added.
            if (keys.any { it in existingKeys }) continue
            // Every key is recorded, so a later item sharing any single number or address is
            // skipped.
            existingKeys += keys
            out += item
        }
        return out
    }

    fun selectNewContacts(incoming: List<Contact>, existingKeys: MutableSet<String> = mutableSetOf()): List<Contact> =
        selectNew(incoming, existingKeys) { contactDedupKeys(it) }

    fun selectNewEvents(incoming: List<CalendarEvent>, existingKeys: MutableSet<String> = mutableSetOf()): List<CalendarEvent> =
        selectNew(incoming, existingKeys) { setOf(eventKey(it)) }

    fun selectNewCalls(incoming: List<CallRecord>, existingKeys: MutableSet<String> = mutableSetOf()): List<CallRecord> =
        selectNew(incoming, existingKeys) { setOf(callKey(it)) }

    fun selectNewSms(incoming: List<SmsMessage>, existingKeys: MutableSet<String> = mutableSetOf()): List<SmsMessage> =
        selectNew(incoming, existingKeys) { setOf(smsKey(it)) }
}
