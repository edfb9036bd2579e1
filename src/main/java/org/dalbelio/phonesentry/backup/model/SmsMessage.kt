package org.dalbelio.phonesentry.backup.model

/**
 * One SMS message with the fields the SMS backup XML carries. [contactName] is written to
 * backups only; the provider read leaves it blank.
 */
data class SmsMessage(
    val address: String,
    val body: String,
    val dateMillis: Long,
    val type: SmsType,
    val read: Boolean,
    val dateSentMillis: Long,
    val subject: String,
    val contactName: String = "",
    val protocol: Int,
    val status: Int,
    val locked: Boolean,
)
