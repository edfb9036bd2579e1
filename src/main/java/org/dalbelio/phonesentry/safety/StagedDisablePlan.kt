package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.DisableSafetyGuard
import org.dalbelio.phonesentry.model.RiskTier

/**
 * Validated, immutable set of packages to disable as one staged operation. A [StagedDisablePlan]
 * can ONLY be produced by [create], and [create] only approves a plan when EVERY item clears
 * [DisableSafetyGuard] and is SAFE or CAUTION risk. So the only way to hold a plan object is to
 * hold a validated one.
 *
 * Pure: no Context, no Android framework.
 */
class StagedDisablePlan private constructor(
    val items: List<PlanItem>,
) {

    val size: Int get() = items.size
    val packageNames: List<String> get() = items.map { it.packageName }
    val hasCautionItems: Boolean get() = items.any { it.requiresExtraFriction }

    companion object {
        /**
         * Builds a plan from candidate packages.
         *
         * - Duplicates are de-duplicated (order preserved).
         * - Rejects an empty plan, a deny-listed package, or any package whose tier is not SAFE or
         *   CAUTION, returning [PlanResult.Rejected] naming the offender.
         */
        fun create(candidates: List<PlanCandidate>): PlanResult {
            // The first occurrence wins, so a later duplicate with a different tier is dropped and
            // never checked.
            val distinct = candidates.distinctBy { it.packageName }
            // Emptiness is checked after de-duplication. An empty candidate list is rejected
            // before any guard runs.
            if (distinct.isEmpty()) return PlanResult.Rejected(PlanRejection.Empty)

            // This fails fast on the first offender in input order. The deny-list is checked
            // before tier, so a package failing both is reported as Denylisted.
            for (candidate in distinct) {
                DisableSafetyGuard.refusalReason(candidate.packageName)?.let {
                    return PlanResult.Rejected(PlanRejection.Denylisted(candidate.packageName, it))
                }
                if (candidate.tier !in ALLOWED_TIERS) {
                    return PlanResult.Rejected(
                        PlanRejection.DisallowedTier(candidate.packageName, candidate.tier),
                    )
                }
            }

            // This is the only call to the private constructor. It is reached only after every
            // distinct candidate passed both checks.
            return PlanResult.Approved(
                StagedDisablePlan(distinct.map {
                    PlanItem(it.packageName, it.tier)
                }),
            )
        }

        /**
         * Any other tier rejects the whole plan, not just that item.
         */
        private val ALLOWED_TIERS = setOf(RiskTier.SAFE, RiskTier.CAUTION)
    }
}
