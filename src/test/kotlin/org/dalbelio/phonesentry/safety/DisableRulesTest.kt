/*
 * Covers the rules behind a staged disable. DisableSelection reduces a selection by risk tier and
 * caution acknowledgement, and decides whether apply is allowed. StagedDisablePlan.create vets
 * candidates into an approved plan or a single rejection. StagedDisableStateMachine permits only
 * the lifecycle edges listed in the test. The screen test for the disable plan relies on these
 * same rules.
 */
package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.RiskTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisableRulesTest {
    @Test
    fun applyNeedsAckedCautionShizukuAndTypedDisable() {
        val tiers = mapOf("a.safe" to RiskTier.SAFE, "b.caution" to RiskTier.CAUTION, "c.risky" to RiskTier.RISKY)
        val selected = setOf("a.safe", "b.caution", "c.risky", "d.unknown")
        // Without acknowledgement only SAFE survives. The RISKY package and the package with no
        // tier are never counted.
        assertEquals(setOf("a.safe"), DisableSelection.effectiveSelection(tiers, selected, acknowledgedCaution = emptySet()))
        val effective = DisableSelection.effectiveSelection(tiers, selected, acknowledgedCaution = setOf("b.caution"))
        assertEquals(setOf("a.safe", "b.caution"), effective)

        // The typed word is trimmed but case-sensitive. Apply also needs shizukuReady to be true
        // and a non-empty effective selection.
        assertTrue(DisableSelection.canApply(effective, shizukuReady = true, typedConfirmation = " DISABLE "))
        assertFalse(DisableSelection.canApply(effective, shizukuReady = true, typedConfirmation = "disable"))
        assertFalse(DisableSelection.canApply(effective, shizukuReady = false, typedConfirmation = "DISABLE"))
        assertFalse(DisableSelection.canApply(emptySet(), shizukuReady = true, typedConfirmation = "DISABLE"))
    }

    @Test
    fun planRefusesGuardedPackagesAndDisallowedTiers() {
        // The later duplicate of com.example.a is dropped, so its NEVER tier never causes a
        // rejection. The plan keeps first-seen order.
        val ok = StagedDisablePlan.create(
            listOf(PlanCandidate("com.example.a", RiskTier.SAFE), PlanCandidate("com.vendor.b", RiskTier.CAUTION), PlanCandidate("com.example.a", RiskTier.NEVER)),
        )
        val plan = (ok as PlanResult.Approved).plan
        assertEquals(listOf("com.example.a", "com.vendor.b"), plan.packageNames)
        assertTrue(plan.hasCautionItems)

        // The guard runs even when the caller claims SAFE, and before the tier check.
        assertEquals(
            PlanResult.Rejected(PlanRejection.Denylisted("com.android.settings", "NEVER/denylist:exact(com.android.settings)")),
            StagedDisablePlan.create(listOf(PlanCandidate("com.example.a", RiskTier.SAFE), PlanCandidate("com.android.settings", RiskTier.SAFE))),
        )
        // The name-marker guard refuses this package even though it is tagged SAFE.
        assertEquals(
            PlanResult.Rejected(PlanRejection.Denylisted("com.vendor.apex.x", "REFUSE/apex-or-mainline-name-marker")),
            StagedDisablePlan.create(listOf(PlanCandidate("com.vendor.apex.x", RiskTier.SAFE))),
        )
        assertEquals(
            PlanResult.Rejected(PlanRejection.DisallowedTier("com.vendor.c", RiskTier.RISKY)),
            StagedDisablePlan.create(listOf(PlanCandidate("com.vendor.c", RiskTier.RISKY))),
        )
        // An empty candidate list is rejected as Empty instead of producing an empty plan.
        assertEquals(PlanResult.Rejected(PlanRejection.Empty), StagedDisablePlan.create(emptyList()))
    }

    @Test
    fun stateMachineAllowsOnlyTheLifecycleEdges() {
        val moves = mapOf(
            (ManifestState.STAGED to StagedDisableEvent.APPLY) to ManifestState.APPLYING,
            (ManifestState.APPLYING to StagedDisableEvent.APPLY_COMPLETE) to ManifestState.PENDING_CONFIRMATION,
            (ManifestState.APPLYING to StagedDisableEvent.APPLY_FAILED) to ManifestState.FAILED,
            (ManifestState.APPLYING to StagedDisableEvent.ROLLBACK) to ManifestState.REVERTED,
            (ManifestState.PENDING_CONFIRMATION to StagedDisableEvent.CONFIRM) to ManifestState.CONFIRMED,
            (ManifestState.PENDING_CONFIRMATION to StagedDisableEvent.ROLLBACK) to ManifestState.REVERTED,
        )
        // Checks every state and event pair: any pair missing from moves must be an
        // IllegalTransition, so a new edge needs an entry in the map.
        for (from in ManifestState.entries) for (event in StagedDisableEvent.entries) {
            val expected = moves[from to event]?.let { TransitionResult.Moved(it) } ?: TransitionResult.IllegalTransition(from, event)
            assertEquals(expected, StagedDisableStateMachine.transition(from, event))
        }
        // The terminal states are expected in enum declaration order.
        assertEquals(ManifestState.entries.filter(StagedDisableStateMachine::isTerminal), listOf(ManifestState.CONFIRMED, ManifestState.REVERTED, ManifestState.FAILED))
    }
}
