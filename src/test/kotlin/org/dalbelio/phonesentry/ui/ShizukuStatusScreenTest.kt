/*
 * Checks that the status screen's headline and action button follow only the PrivilegeState passed
 * in, and that they recompose when that state changes. The state lives in Compose snapshot state,
 * so reassigning it redraws the screen, and a counter shows the button reaches
 * onRequestPermission.
 */
package org.dalbelio.phonesentry.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShizukuStatusScreenTest {
    /**
     * JUnit treats the lower-order rule as the outer one, so host is set up before the compose
     * rule creates content and is torn down after it.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun stateTextAndNextStepFollowThePrivilegeState() {
        // Because the state is snapshot-backed, the assignment further down recomposes the content
        // without a second setContent call.
        var state by mutableStateOf<PrivilegeState>(PrivilegeState.PermissionRequired)
        var requests = 0
        rule.setContent { ShizukuStatusScreen(state = state, onRequestPermission = { requests++ }) }
        rule.onNodeWithTag(PbwcTestTags.SHIZUKU_STATE_HEADLINE).assertTextEquals("Permission needed")
        rule.onNodeWithTag(PbwcTestTags.SHIZUKU_ACTION).assertTextEquals("Grant permission").performClick()
        // One click must produce exactly one request; a repeated invocation would show up here as
        // 2.
        assertEquals(1, requests)

        // Ready has no further step, so the action node must be gone entirely, not just disabled.
        state = PrivilegeState.Ready(uid = 2000, version = 13)
        rule.onNodeWithTag(PbwcTestTags.SHIZUKU_STATE_HEADLINE).assertTextEquals("Shizuku is ready")
        rule.onNodeWithTag(PbwcTestTags.SHIZUKU_ACTION).assertDoesNotExist()
    }
}
