package org.dalbelio.phonesentry.model.privacy

/** One scored dimension of the privacy posture. */
data class SubScore(
    val id: SubScoreId,
    val label: String,
    /** 0..100; higher is better. */
    val value: Int,
    /** Weight in the overall score, 0..100 summing to 100 across all subscores. */
    val weight: Int,
    val band: ScoreBand,
    /** One sentence citing the signal that drove [value]. */
    val why: String,
    /** One concrete next step to move this dimension. */
    val nextStep: String,
)
