package org.dalbelio.phonesentry.model

import org.dalbelio.phonesentry.model.privacy.PrivacyInputs
import org.dalbelio.phonesentry.model.privacy.PrivacyScoreCalculator
import org.dalbelio.phonesentry.model.privacy.ScoreBand
import org.dalbelio.phonesentry.model.privacy.SubScoreId
import org.junit.Assert.assertEquals
import org.junit.Test

class PrivacyScoreCalculatorTest {
    private val day = 86_400_000L

    @Test
    fun weightedScoreFallsIntoBandsAndNamesTheWeakestDimension() {
        val strong = PrivacyScoreCalculator.compute(
            PrivacyInputs(20, true, 5, true, 0, day, 0, true),
        )
        assertEquals(100 to ScoreBand.STRONG, strong.overall to strong.band)
        assertEquals(SubScoreId.BLOAT_REDUCED, strong.weakest.id) // ties go to the earlier id

        // 100, 50, 50, 30, 60 weighted 25/25/20/15/15 gives 61.
        val moderate = PrivacyScoreCalculator.compute(
            PrivacyInputs(20, true, 0, false, null, 120 * day, 0, false),
        )
        assertEquals(listOf(100, 50, 50, 30, 60), moderate.subScores.map { it.value })
        assertEquals(61 to ScoreBand.MODERATE, moderate.overall to moderate.band)
        assertEquals(SubScoreId.BACKUP, moderate.weakest.id)
        assertEquals(listOf(ScoreBand.STRONG, ScoreBand.MODERATE, ScoreBand.MODERATE, ScoreBand.WEAK),
            listOf(75, 74, 45, 44).map(ScoreBand::of))
    }

    @Test
    fun unknownSignalsDegradeToNeutralOrLowValues() {
        // No audit, no backup, no baseline, no Shizuku: audit reads 50 (not 0 or 100), monitoring 30.
        val score = PrivacyScoreCalculator.compute(PrivacyInputs())
        assertEquals(listOf(0, 0, 50, 0, 30), score.subScores.map { it.value })
        assertEquals(14 to ScoreBand.WEAK, score.overall to score.band)
        assertEquals("Permission audit not run yet.", score.subScore(SubScoreId.PERMISSION_HYGIENE).why)
        assertEquals("Take a baseline snapshot in the re-bloat watch.", score.subScore(SubScoreId.MONITORING).nextStep)
    }
}
