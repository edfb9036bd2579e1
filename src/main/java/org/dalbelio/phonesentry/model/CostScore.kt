package org.dalbelio.phonesentry.model

/** Per-root cost score, or [Unavailable] when none could be determined. */
sealed interface CostScore {
    data class Value(val score: Int) : CostScore
    /**
     * This is different from Value(0): it means no score was determined, not that the cost was
     * zero.
     */
    data object Unavailable : CostScore
}
