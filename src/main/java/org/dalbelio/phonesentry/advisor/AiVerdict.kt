/*
 * Pairs each verdict token with the RiskTier of the same name.
 */
package org.dalbelio.phonesentry.advisor

import org.dalbelio.phonesentry.model.RiskTier

enum class AiVerdict(val token: String, val tier: RiskTier) {
    SAFE("SAFE", RiskTier.SAFE),
    CAUTION("CAUTION", RiskTier.CAUTION),
    RISKY("RISKY", RiskTier.RISKY),
    NEVER("NEVER", RiskTier.NEVER);

    companion object {
        /**
         * The match is exact and case-sensitive, so "safe" or any unknown text yields null.
         */
        fun fromToken(token: String): AiVerdict? = entries.firstOrNull { it.token == token }
    }
}
