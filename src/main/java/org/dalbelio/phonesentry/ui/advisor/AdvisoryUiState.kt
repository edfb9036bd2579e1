package org.dalbelio.phonesentry.ui.advisor

import org.dalbelio.phonesentry.model.RiskTier

/** The state the local-AI advisor section renders. The heuristic verdict is shown separately. */
sealed interface AdvisoryUiState {
    /** No opinion loaded or requested yet. */
    data object Idle : AdvisoryUiState

    /** An on-demand opinion is being generated. */
    data object Running : AdvisoryUiState

    /** An opinion is available (fresh or cached). [clampedTier] is what the app shows. */
    data class Ready(
        val aiTier: RiskTier,
        val confidence: Float,
        val rationale: String?,
        val heuristicTier: RiskTier,
        val clampedTier: RiskTier,
    ) : AdvisoryUiState {
        /** True if the clamped tier is above the heuristic tier. */
        val raised: Boolean get() = clampedTier.ordinal > heuristicTier.ordinal
    }

    /** A request was attempted but inference was unavailable or failed. */
    data object Unavailable : AdvisoryUiState
}
