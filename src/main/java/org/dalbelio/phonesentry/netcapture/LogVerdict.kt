package org.dalbelio.phonesentry.netcapture

/** Outcome recorded for a logged entry. */
enum class LogVerdict {
    /** Not blocked. */
    ALLOWED,

    /** Blocked by a rule. */
    BLOCKED_RULE,

    /** Blocked by the blocklist. */
    BLOCKED_BLOCKLIST,
}
