/*
 * Maps SMS box codes 1 to 6 to enum entries, using the same values the provider and the backup XML
 * use.
 */
package org.dalbelio.phonesentry.backup.model

/**
 * Message box. [code] is the value of Telephony.Sms.TYPE, which the SMS XML stores as well.
 */
enum class SmsType(val code: Int) {
    INBOX(1),
    SENT(2),
    DRAFT(3),
    OUTBOX(4),
    FAILED(5),
    QUEUED(6);

    companion object {
        /** An unknown or missing code reads as [INBOX]. */
        fun fromCode(code: Int): SmsType = entries.firstOrNull { it.code == code } ?: INBOX
    }
}
