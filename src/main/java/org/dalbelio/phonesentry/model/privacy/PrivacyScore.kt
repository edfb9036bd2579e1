package org.dalbelio.phonesentry.model.privacy

/**
 * Health score for a device's privacy posture, composed of [SubScore]s.
 */
data class PrivacyScore(
    val overall: Int,
    val band: ScoreBand,
    val subScores: List<SubScore>,
    /** The weakest sub-score. */
    val weakest: SubScore,
) {
    /**
     * Throws NoSuchElementException if no sub-score has this id. Duplicates return the earliest.
     */
    fun subScore(id: SubScoreId): SubScore = subScores.first { it.id == id }
}
