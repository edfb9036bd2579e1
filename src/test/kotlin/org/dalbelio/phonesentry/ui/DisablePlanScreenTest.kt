/*
 * Drives DisablePlanContent through review, the typed-confirmation dialog, and the keep-or-undo
 * sheet. The action lambdas edit the local state the way a view model would, and counters record
 * how often apply and undo fire. The second test leaves Shizuku unready and expects apply to be
 * blocked.
 */
package org.dalbelio.phonesentry.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.ui.disable.DisableActions
import org.dalbelio.phonesentry.ui.disable.DisableCandidate
import org.dalbelio.phonesentry.ui.disable.DisablePhase
import org.dalbelio.phonesentry.ui.disable.DisablePlanContent
import org.dalbelio.phonesentry.ui.disable.DisablePlanUiState
import org.dalbelio.phonesentry.ui.disable.PendingView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DisablePlanScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun applyNeedsTypedDisableAndCautionNeedsAcknowledgement() {
        // acknowledgedCaution starts empty, so only the SAFE package counts at first.
        var state by mutableStateOf(
            DisablePlanUiState(
                phase = DisablePhase.Review,
                candidates = listOf(
                    DisableCandidate("com.example.game", "Game", RiskTier.SAFE),
                    DisableCandidate("com.vendor.gallery", "Gallery", RiskTier.CAUTION),
                ),
                selected = setOf("com.example.game", "com.vendor.gallery"),
                shizukuReady = true,
            ),
        )
        var applied = 0
        var undone = 0
        rule.setContent {
            DisablePlanContent(
                state = state,
                actions = DisableActions(
                    onToggleAck = { state = state.copy(acknowledgedCaution = state.acknowledgedCaution + it) },
                    onOpenApplyDialog = { state = state.copy(confirmDialogVisible = true) },
                    onTypedConfirmationChanged = { state = state.copy(typedConfirmation = it) },
                    onConfirmApply = { applied++ },
                    onUndo = { undone++ },
                ),
            )
        }
        // The unacknowledged CAUTION package does not count until its box is ticked.
        rule.onNodeWithTag(PbwcTestTags.DISABLE_SELECTED_COUNT).assertTextEquals("1 of 2 selected will be disabled.")
        // performScrollTo is needed because this class sets no tall-screen qualifier, so the box
        // may start off screen.
        rule.onNodeWithTag(PbwcTestTags.disableAck("com.vendor.gallery")).performScrollTo().performClick()
        rule.onNodeWithTag(PbwcTestTags.DISABLE_SELECTED_COUNT).assertTextEquals("2 of 2 selected will be disabled.")

        rule.onNodeWithTag(PbwcTestTags.DISABLE_APPLY_BUTTON).performScrollTo().performClick()
        rule.onNodeWithTag(PbwcTestTags.DISABLE_CONFIRM_DIALOG).assertExists()
        val confirm = rule.onNodeWithTag(PbwcTestTags.DISABLE_CONFIRM_APPLY_BUTTON)
        // The button stays disabled with nothing typed, and again after "disable", since the match
        // is case-sensitive as in DisableSelection.canApply.
        confirm.assertIsNotEnabled()
        rule.onNodeWithTag(PbwcTestTags.DISABLE_CONFIRM_FIELD).performTextReplacement("disable")
        confirm.assertIsNotEnabled()
        rule.onNodeWithTag(PbwcTestTags.DISABLE_CONFIRM_FIELD).performTextReplacement("DISABLE")
        // Only "DISABLE" enables the button. One click must call onConfirmApply exactly once.
        confirm.assertIsEnabled().performClick()
        assertEquals(1, applied)

        // The keep-or-undo sheet after an apply.
        state = state.copy(
            phase = DisablePhase.PendingConfirmation,
            confirmDialogVisible = false,
            pending = PendingView("m1", listOf("com.example.game"), listOf("com.vendor.gallery"), pastDeadline = false),
        )
        rule.onNodeWithTag(PbwcTestTags.DISABLE_STATUS)
            .assertTextEquals("1 package(s) disabled. 1 could not be disabled and were left unchanged.")
        rule.onNodeWithTag(PbwcTestTags.DISABLE_BOOTLOOP_NOTE).assertExists()
        rule.onNodeWithText("Undo all").performScrollTo().performClick()
        assertEquals(1, undone)
    }

    @Test
    fun withoutShizukuApplyIsBlocked() {
        rule.setContent {
            // shizukuReady and the actions are left at their defaults. The test expects this
            // default state to show the blocked notice and a disabled apply button.
            DisablePlanContent(
                DisablePlanUiState(
                    phase = DisablePhase.Review,
                    candidates = listOf(DisableCandidate("com.example.game", "Game", RiskTier.SAFE)),
                    selected = setOf("com.example.game"),
                ),
            )
        }
        rule.onNodeWithTag(PbwcTestTags.DISABLE_SHIZUKU_BLOCKED).assertExists()
        rule.onNodeWithTag(PbwcTestTags.DISABLE_APPLY_BUTTON).assertIsNotEnabled()
    }
}
