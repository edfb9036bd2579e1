/*
 * Holds one model's advisory: its verdict, confidence and optional rationale text.
 */
package org.dalbelio.phonesentry.advisor

import org.dalbelio.phonesentry.model.RiskVerdict

data class Advisory(
    val modelId: String,
    val aiVerdict: RiskVerdict,
    // 0f..1f
    val confidence: Float,
    val rationale: String?,
)
