package org.dalbelio.phonesentry.advisor

import org.dalbelio.phonesentry.advisor.parse.AdvisoryResult
import org.dalbelio.phonesentry.model.RiskVerdict

/**
 * confidence and rationale pass through unchanged, with no range check here.
 */
fun AdvisoryResult.toAdvisory(modelId: String): Advisory = Advisory(
    modelId = modelId,
    // Tier comes from the parsed verdict token; the label names the model.
    aiVerdict = RiskVerdict(
        tier = verdict.tier,
        rule = "AI advisory (model $modelId)",
    ),
    confidence = confidence,
    rationale = rationale,
)
