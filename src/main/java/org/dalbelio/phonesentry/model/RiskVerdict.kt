package org.dalbelio.phonesentry.model

data class RiskVerdict(val tier: RiskTier, val rule: String) {
    companion object {
        fun never(rule: String) = RiskVerdict(RiskTier.NEVER, rule)
        fun risky(rule: String) = RiskVerdict(RiskTier.RISKY, rule)
        fun caution(rule: String) = RiskVerdict(RiskTier.CAUTION, rule)
        fun safe(rule: String) = RiskVerdict(RiskTier.SAFE, rule)
    }
}

/**
 * The AI verdict is advisory: it only replaces the heuristic verdict when its tier has a
 * higher ordinal, and the rule then notes the raise. Otherwise the heuristic verdict is kept.
 */
fun clampAdvisory(heuristic: RiskVerdict, ai: RiskVerdict?): RiskVerdict {
    if (ai == null) return heuristic
    // A tie keeps the heuristic verdict and its rule, so the AI can only raise the tier, never
    // lower it.
    if (ai.tier.ordinal <= heuristic.tier.ordinal) return heuristic
    return RiskVerdict(
        tier = ai.tier,
        rule = "${ai.rule} (raised from ${heuristic.tier} by AI advisory)",
    )
}
