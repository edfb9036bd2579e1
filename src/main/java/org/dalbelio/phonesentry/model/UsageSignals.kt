package org.dalbelio.phonesentry.model

/**
 * Usage signals for one package. The four numeric components are clamped to 0..100 when
 * the utility score is computed.
 */
data class UsageSignals(
    val recency: Int,
    val engagement: Int,
    val background: Int,
    val reach: Int,
    val neverForegrounded: Boolean,
)
