/*
 * Checks four advisor pieces on their own, with no model or device. These are the strict parser
 * for the model's JSON answer, and clampAdvisory, which merges an AI verdict into the heuristic
 * one. They also include RunGuard's thermal and battery gate and the prompt builder's permission
 * summary.
 */
package org.dalbelio.phonesentry.advisor

import org.dalbelio.phonesentry.advisor.parse.AdvisoryParser
import org.dalbelio.phonesentry.advisor.parse.AdvisoryResult
import org.dalbelio.phonesentry.advisor.prompt.AdvisoryPromptBuilder
import org.dalbelio.phonesentry.advisor.runtime.RunGuard
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict
import org.dalbelio.phonesentry.model.clampAdvisory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvisorRulesTest {

    @Test
    fun advisoryParserReadsTheGrammarObjectAndNothingElse() {
        assertEquals(
            AdvisoryResult(AiVerdict.RISKY, 0.85f, "Holds SMS access."),
            AdvisoryParser.parse(" {\"verdict\": \"RISKY\", \"confidence\": 0.85, \"rationale\": \"Holds SMS access.\"}\n"),
        )
        // A confidence of 1.00 parses to 1f, and an empty rationale comes back as null rather than
        // an empty string.
        assertEquals(
            AdvisoryResult(AiVerdict.NEVER, 1f, null),
            AdvisoryParser.parse("""{"verdict":"NEVER","confidence":1.00,"rationale":""}"""),
        )
        // Each string breaks one rule: a lowercase or unknown verdict, confidence above 1, a
        // single decimal digit where 0.90 passes, or confidence as a string. Others have a missing
        // or extra key, a 241-character rationale, text after the object, an unclosed object,
        // prose, or are empty. The first 80 characters serve as the failure message.
        listOf(
            """{"verdict":"risky","confidence":0.85,"rationale":"r"}""",
            """{"verdict":"UNSURE","confidence":0.85,"rationale":"r"}""",
            """{"verdict":"SAFE","confidence":1.50,"rationale":"r"}""",
            """{"verdict":"SAFE","confidence":0.9,"rationale":"r"}""",
            """{"verdict":"SAFE","confidence":"0.90","rationale":"r"}""",
            """{"verdict":"SAFE","confidence":0.90}""",
            """{"verdict":"SAFE","confidence":0.90,"rationale":"r","extra":1}""",
            """{"verdict":"SAFE","confidence":0.90,"rationale":"${"r".repeat(241)}"}""",
            """{"verdict":"SAFE","confidence":0.90,"rationale":"r"} trailing""",
            """{"verdict":"SAFE","confidence":0.90,"rationale":"r""",
            "I think it is safe.", "",
        ).forEach { assertNull(it.take(80), AdvisoryParser.parse(it)) }
    }

    @Test
    fun clampAdvisoryOnlyRaisesTheTier() {
        val heuristic = RiskVerdict.caution("heuristic")
        val raised = clampAdvisory(heuristic, RiskVerdict.risky("ai"))
        assertEquals(RiskVerdict.risky("ai").tier, raised.tier)
        assertTrue(raised.rule.startsWith("ai"))
        // A lower, equal or missing AI verdict returns the heuristic verdict itself, so the
        // heuristic rule text is kept.
        assertEquals(heuristic, clampAdvisory(heuristic, RiskVerdict.safe("ai")))
        assertEquals(heuristic, clampAdvisory(heuristic, RiskVerdict.caution("ai")))
        assertEquals(heuristic, clampAdvisory(heuristic, null))
    }

    @Test
    fun runGuardBlocksHotDevicesAndLowUnpluggedBattery() {
        assertEquals(RunGuard.Decision.PROCEED, RunGuard.evaluate(RunGuard.THERMAL_LIGHT, 20, false))
        assertEquals(RunGuard.Decision.BLOCKED_THERMAL, RunGuard.evaluate(RunGuard.THERMAL_MODERATE, 90, true))
        assertEquals(RunGuard.Decision.BLOCKED_THERMAL, RunGuard.evaluate(RunGuard.THERMAL_SHUTDOWN, 90, true))
        // At no thermal load, 19 percent unplugged is blocked while the same level on charge
        // proceeds; with the 20 percent case above, the battery floor sits at 20.
        assertEquals(RunGuard.Decision.BLOCKED_BATTERY, RunGuard.evaluate(RunGuard.THERMAL_NONE, 19, false))
        assertEquals(RunGuard.Decision.PROCEED, RunGuard.evaluate(RunGuard.THERMAL_NONE, 19, true))
        // An unknown level of -1 is not treated as low.
        assertEquals(RunGuard.Decision.PROCEED, RunGuard.evaluate(RunGuard.THERMAL_NONE, -1, false))
    }

    @Test
    fun promptBuilderListsOnlyNotablePermissions() {
        // INTERNET is left out, the second READ_SMS is dropped and com.example.READ_SMS is
        // ignored. That gives READ_SMS, CAMERA in request order with the android.permission prefix
        // removed.
        val facts = PackageFacts.of("com.example.app") {
            requestedPermissions = listOf(
                "android.permission.INTERNET", "android.permission.READ_SMS", "com.example.READ_SMS",
                "android.permission.CAMERA", "android.permission.READ_SMS",
            )
        }
        val user = AdvisoryPromptBuilder(facts, RiskVerdict.safe("user app")).build().user
        assertTrue(user, user.contains("- notable permissions: READ_SMS, CAMERA\n"))
        val none = PackageFacts.of("com.example.plain") { requestedPermissions = listOf("android.permission.INTERNET") }
        assertTrue(AdvisoryPromptBuilder(none, RiskVerdict.safe("r")).build().user.contains("none noteworthy"))
    }
}
