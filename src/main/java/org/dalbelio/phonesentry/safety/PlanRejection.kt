package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.RiskTier

/** Why a plan was refused. */
sealed interface PlanRejection {

    /** The plan touches the denylist. */
    data class Denylisted(val packageName: String, val reason: String) : PlanRejection

    /** The plan touches something outside the allowed disable targets. */
    data class DisallowedTier(val packageName: String, val tier: RiskTier) : PlanRejection

    /** The plan declared no packages at all. */
    data object Empty : PlanRejection
}
