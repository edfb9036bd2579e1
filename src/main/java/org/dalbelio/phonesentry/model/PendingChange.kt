package org.dalbelio.phonesentry.model

/** One package's change: its prior and target enabled settings. */
data class PendingChange(
    val packageName: String,
    val priorEnabledSetting: Int,
    val targetEnabledSetting: Int,
)
