package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.RiskTier

/**
 * One app proposed for disablement by a plan. [currentEnabledSetting] is the package's current
 * enabled setting and defaults to 0.
 */
data class PlanCandidate(
    val packageName: String,
    val tier: RiskTier,
    val currentEnabledSetting: Int = 0,
)
