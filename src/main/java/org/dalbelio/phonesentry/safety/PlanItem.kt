package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.PackageEnabledState
import org.dalbelio.phonesentry.model.RiskTier

/** One package in a plan, tagged with its registry tier. */
data class PlanItem(val packageName: String, val tier: RiskTier, val targetEnabledSetting: Int = PackageEnabledState.COMPONENT_ENABLED_STATE_DISABLED_USER) {
    /** Caution tier demands an extra acknowledgement before it may run. */
    val requiresExtraFriction: Boolean get() = tier == RiskTier.CAUTION
}
