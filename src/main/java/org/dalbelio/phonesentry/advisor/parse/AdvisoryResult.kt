package org.dalbelio.phonesentry.advisor.parse

import org.dalbelio.phonesentry.advisor.AiVerdict

/** The model's verdict object as parsed: verdict token, confidence (0f..1f) and rationale. */
data class AdvisoryResult(val verdict: AiVerdict, val confidence: Float, val rationale: String?)
