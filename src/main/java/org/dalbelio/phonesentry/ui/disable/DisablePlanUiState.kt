package org.dalbelio.phonesentry.ui.disable

import org.dalbelio.phonesentry.model.RiskTier

/**
 * Whole-screen state of the disable-plan review.
 *
 * @param phase What the screen is currently doing.
 * @param candidates Resolved installed candidates, risk-tiered.
 * @param selected Package names the user has ticked for disabling.
 * @param acknowledgedCaution Caution-tier packages the user has explicitly
 *   acknowledged.
 * @param shizukuReady True once Shizuku is ready for use.
 * @param confirmDialogVisible True while the typed-confirmation dialog is open.
 * @param typedConfirmation The user's in-progress typed confirmation text.
 * @param pending A pending checkpoint awaiting resolution, if any.
 */
data class DisablePlanUiState(
    val phase: DisablePhase = DisablePhase.Loading,
    val candidates: List<DisableCandidate> = emptyList(),
    val selected: Set<String> = emptySet(),
    val acknowledgedCaution: Set<String> = emptySet(),
    val shizukuReady: Boolean = false,
    val confirmDialogVisible: Boolean = false,
    val typedConfirmation: String = "",
    val pending: PendingView? = null,
) {
    /** Package→tier lookup built from [candidates]. */
    val tierByPackage: Map<String, RiskTier>
        get() = candidates.associate { it.packageName to it.tier }
}
