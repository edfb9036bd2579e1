package org.dalbelio.phonesentry.firewall

/**
 * Bitmask flags for the conditions that gate whether a rule applies
 * (OR of options). [NONE] (= 0) means the rule applies unconditionally.
 */
object Condition {
    /** 0 — no gating condition; the rule applies unconditionally. */
    const val NONE: Int = 0
    const val SCREEN_OFF: Int = 1
    const val APP_BACKGROUND: Int = 2
    const val CELLULAR: Int = 4
    const val WIFI: Int = 8
    const val ROAMING: Int = 16
    const val METERED: Int = 32
}
