package org.dalbelio.phonesentry.safety

/** Per-package row of an operation's changes. */
data class ChangeView(
    val packageName: String,
    val tier: String,
    val applied: Boolean,
)
