package org.dalbelio.phonesentry.backup.model

/**
 * One recorded change to a package's enabled setting: the setting before the change, the
 * target setting, whether it was applied, and its tier. Value types only: no Android
 * framework references.
 */
data class LedgerChange(
    val packageName: String,
    val priorEnabledSetting: Int,
    val targetEnabledSetting: Int,
    val applied: Boolean,
    val tier: String,
)
