package org.dalbelio.phonesentry.model

/** Parsed cost totals for one measured root, plus whether they are attributable to apps. */
data class CostSignals(
    val cpuMs: Long?,
    val wakeups: Int?,
    val alarms: Int?,
    val jobs: Int?,
    val bytes: Long?,
    val attributable: Boolean,
)
