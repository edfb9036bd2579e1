package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.RiskTier

/**
 * Which packages a user may disable. Pure functions so the gate is testable without a device:
 * only user-selected SAFE/CAUTION candidates pass.
 */
object DisableSelection {
    const val CONFIRM_PHRASE = "DISABLE"

    /**
     * The effective set of packages to act on: selected packages that are SAFE, or CAUTION *and*
     * explicitly acknowledged. Packages with no tier or any other tier are excluded.
     */
    fun effectiveSelection(
        tiers: Map<String, RiskTier>,
        selected: Set<String>,
        acknowledgedCaution: Set<String>,
    ): Set<String> = selected.filter { pkg ->
        when (tiers[pkg]) {
            RiskTier.SAFE -> true
            // CAUTION passes only with acknowledgement. Acknowledged packages that were not
            // selected are still ignored, because filtering runs over selected.
            RiskTier.CAUTION -> pkg in acknowledgedCaution
            else -> false
        }
    }.toSet()

    /**
     * All three must hold. An empty selection blocks apply even when the phrase is typed.
     */
    fun canApply(
        effectiveSelection: Set<String>,
        shizukuReady: Boolean,
        typedConfirmation: String,
    ): Boolean = effectiveSelection.isNotEmpty() &&
        shizukuReady &&
        typedConfirmation.trim() == CONFIRM_PHRASE

    /**
     * Case-sensitive, with surrounding spaces trimmed: " DISABLE " matches, "disable" does not.
     */
    fun confirmationMatches(typed: String): Boolean = typed.trim() == CONFIRM_PHRASE
}
