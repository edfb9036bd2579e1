/*
 * Maps call-log type codes 1 to 7 to enum entries. The codes match the platform's values, so they
 * can be stored and read back unchanged.
 */
package org.dalbelio.phonesentry.backup.model

/**
 * Call direction/outcome. [code] is the value of CallLog.Calls.TYPE, which the call-log XML
 * stores as well.
 */
enum class CallType(val code: Int) {
    INCOMING(1),
    OUTGOING(2),
    MISSED(3),
    VOICEMAIL(4),
    REJECTED(5),
    BLOCKED(6),
    ANSWERED_EXTERNALLY(7);

    companion object {
        /** An unknown or missing code reads as [INCOMING]. */
        fun fromCode(code: Int): CallType = entries.firstOrNull { it.code == code } ?: INCOMING
    }
}
