package org.dalbelio.phonesentry.backup.model

/**
 * One call-log entry. [presentation] is the CallLog presentation code (1 = allowed number).
 */
data class CallRecord(
    val number: String,
    val durationSeconds: Long,
    val dateMillis: Long,
    val type: CallType,
    val contactName: String,
    val presentation: Int,
)
