package org.dalbelio.phonesentry.firewall

/** Per-rule action. */
enum class Decision {
    ALLOW,

    /** Drop silently. */
    DROP,

    /** Reject / send error back. */
    REJECT,
}
