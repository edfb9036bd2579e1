package org.dalbelio.phonesentry.model.privacy

/** Coarse score band. */
enum class ScoreBand {
    STRONG, MODERATE, WEAK;

    companion object {
        /** Overall >= this reads as [STRONG]. */
        const val STRONG_THRESHOLD = 75
        /** Overall >= this (and < [STRONG_THRESHOLD]) reads as [MODERATE]; below is [WEAK]. */
        const val MODERATE_THRESHOLD = 45

        /**
         * No clamping here: anything above 100 is STRONG and any negative value is WEAK.
         */
        fun of(score: Int): ScoreBand = when {
            score >= STRONG_THRESHOLD -> STRONG
            score >= MODERATE_THRESHOLD -> MODERATE
            else -> WEAK
        }
    }
}
