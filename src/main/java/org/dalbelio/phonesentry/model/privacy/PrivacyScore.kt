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

/**
 * Coarse 20-point bucket for an overall score, clamped to 0..100 first.
 */
fun scoreBucket(overall: Int): String =
    when (overall.coerceIn(0, 100)) {
        in 80..100 -> "80-100"
        in 60..79 -> "60-79"
        in 40..59 -> "40-59"
        in 20..39 -> "20-39"
        else -> "0-19"
    }
