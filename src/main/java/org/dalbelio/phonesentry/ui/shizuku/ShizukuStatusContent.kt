/*
 * Gathers the fixed text for the read-only Shizuku status screen as compile-time constants that
 * composables read directly.
 */
package org.dalbelio.phonesentry.ui.shizuku

/**
 * Fixed copy for the read-only Shizuku status screen, kept as constants.
 */
object ShizukuStatusContent {
    const val TITLE = "Shizuku status"

    /**
     * Joining string literals with + still yields a compile-time constant, as const val requires.
     */
    const val SUBTITLE =
        "Shizuku runs privileged commands as the shell user (uid 2000) — not root. It is " +
            "only needed for the disable features; everything else works without it."

    const val STATE_CARD_TITLE = "Current state"

    const val NEXT_STEP_CARD_TITLE = "Next step"

    const val READ_ONLY_NOTE =
        "This screen only reports status and reads. Nothing here can disable, enable, or " +
            "grant anything — that arrives in a later, separate step."
}
