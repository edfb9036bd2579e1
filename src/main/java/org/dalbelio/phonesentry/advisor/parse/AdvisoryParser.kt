/*
 * Checks the model's raw output against the verdict grammar and builds an AdvisoryResult,
 * returning null at the first rule that fails. Every field is checked for both its JSON kind and
 * its value.
 */
package org.dalbelio.phonesentry.advisor.parse

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.dalbelio.phonesentry.advisor.AdvisorGrammar
import org.dalbelio.phonesentry.advisor.AiVerdict

/**
 * Reads the model's output as the JSON object that [AdvisorGrammar.VERDICT_GBNF] allows:
 * exactly the keys verdict, confidence and rationale. Anything else yields null.
 */
object AdvisoryParser {

    /**
     * Compared as a whole set, so a missing key or any extra key rejects the output.
     */
    private val KEYS = setOf("verdict", "confidence", "rationale")

    /** 0.00 to 1.00 with exactly two decimals, as the grammar's confidence rule. */
    private val CONFIDENCE = Regex("0\\.[0-9]{2}|1\\.00")

    fun parse(text: String): AdvisoryResult? {
        // Surrounding whitespace is trimmed first; text that is not JSON, or JSON that is not an
        // object, gives null.
        val obj = runCatching { Json.parseToJsonElement(text.trim()) }.getOrNull() as? JsonObject
            ?: return null
        if (obj.keys != KEYS) return null
        val verdictField = obj["verdict"] as? JsonPrimitive ?: return null
        if (!verdictField.isString) return null
        val verdict = AiVerdict.fromToken(verdictField.content) ?: return null
        val confidenceField = obj["confidence"] as? JsonPrimitive ?: return null
        // Confidence must be a bare number: "0.85" in quotes fails, as do 0.5 (one decimal) and
        // 1.01, while 1.00 passes.
        if (confidenceField.isString || !CONFIDENCE.matches(confidenceField.content)) return null
        val rationaleField = obj["rationale"] as? JsonPrimitive ?: return null
        if (!rationaleField.isString) return null
        val rationale = rationaleField.content
        // Anything longer than the grammar's limit is rejected, never cut short.
        if (rationale.length > AdvisorGrammar.MAX_RATIONALE_CHARS) return null
        // An empty rationale is allowed by the grammar and reads as none.
        return AdvisoryResult(verdict, confidenceField.content.toFloat(), rationale.ifBlank { null })
    }
}
