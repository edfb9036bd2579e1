package org.dalbelio.phonesentry.ui.disable

import org.dalbelio.phonesentry.model.RiskTier

/**
 * A package the screen offers to disable, with its risk [tier] classification.
 */
data class DisableCandidate(
    val packageName: String,
    val label: String,
    val tier: RiskTier,
)
