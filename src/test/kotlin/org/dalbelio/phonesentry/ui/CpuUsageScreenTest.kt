/*
 * Renders CpuUsageScreen under Robolectric on a tall 411×2000dp screen, so every row is laid out
 * without scrolling. The state lives in mutableStateOf, so reassigning it recomposes the same
 * content without a second setContent. The test checks the loaded formatting, then switches to the
 * NEEDS_SHIZUKU phase.
 */
package org.dalbelio.phonesentry.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.dalbelio.phonesentry.model.cpu.AppCpuUsage
import org.dalbelio.phonesentry.model.cpu.AppIdentity
import org.dalbelio.phonesentry.ui.cpu.CpuUsagePhase
import org.dalbelio.phonesentry.ui.cpu.CpuUsageScreen
import org.dalbelio.phonesentry.ui.cpu.CpuUsageUiState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2000dp")
class CpuUsageScreenTest {
    /**
     * Order 0 makes this the outer rule, so the activity is registered before the compose rule
     * starts it.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun loadedRowsShowPercentAndSharedUidAndNeedsShizukuHidesSampling() {
        var state by mutableStateOf(
            CpuUsageUiState(
                phase = CpuUsagePhase.LOADED,
                rows = listOf(
                    AppCpuUsage(10001, 40.0, 2, listOf(AppIdentity("com.a", "Alpha")), "com.a"),
                    AppCpuUsage(10002, 7.46, 1, listOf(AppIdentity("com.b", "Beta"), AppIdentity("com.c", "Gamma")), "com.b"),
                ),
                sampledProcessCount = 3,
                elapsedMillis = 1234,
            ),
        )
        rule.setContent { CpuUsageScreen(state) }
        // sampledProcessCount 3 and elapsedMillis 1234 are expected as "3 processes" and "1.2s".
        rule.onNodeWithTag(PbwcTestTags.CPU_SUMMARY).assertTextEquals("3 processes sampled over 1.2s")
        // The unmerged tree is searched so the row tag is found even if its semantics merge into a
        // parent.
        rule.onNodeWithTag(PbwcTestTags.cpuRow("com.a"), useUnmergedTree = true).assertExists()
        rule.onNode(hasText("40%")).assertExists()
        // 40.0 is shown without a decimal, while 7.46 rounds to one decimal, giving 7.5%.
        rule.onNode(hasText("7.5%")).assertExists()
        // The row with two identities shows its first package plus "(+1)" and a shared-user-ID
        // note.
        rule.onNodeWithText("com.b  (+1) · shared user ID — CPU is for all its apps together").assertExists()
        rule.onNodeWithTag(PbwcTestTags.CPU_SAMPLE_BUTTON).assertTextEquals("Sample again")

        // Reassigning the state recomposes the screen, which then offers the open button and drops
        // the sample button and the list.
        state = CpuUsageUiState(phase = CpuUsagePhase.NEEDS_SHIZUKU)
        rule.onNodeWithTag(PbwcTestTags.CPU_OPEN_SHIZUKU_BUTTON).assertExists()
        rule.onNodeWithTag(PbwcTestTags.CPU_SAMPLE_BUTTON).assertDoesNotExist()
        rule.onNodeWithTag(PbwcTestTags.CPU_LIST).assertDoesNotExist()
    }
}
