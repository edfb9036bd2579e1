/*
 * Builds PermissionAuditScreen state from PermissionAuditor over two packages, then switches from
 * the by-app lens to the by-permission lens and opens the revoke dialog. The view-mode and revoke
 * lambdas copy the state the way a view model would. The test expects the revoke request to record
 * the package label and permission group, which the dialog then shows.
 */
package org.dalbelio.phonesentry.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.auditor.PermissionAuditor
import org.dalbelio.phonesentry.ui.auditor.AuditViewMode
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditActions
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditScreen
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditUiState
import org.dalbelio.phonesentry.ui.auditor.RevokeRequest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2000dp")
class PermissionAuditScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun switchesLensAndOpensTheRevokeDialog() {
        // The summary below expects both packages in byApp and exactly one of them counted by
        // surprisingCount.
        val facts = listOf(
            PackageFacts.of("com.torch") { label = "Super Torch"; grantedPermissions = listOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO") },
            PackageFacts.of("com.maps") { label = "Maps"; grantedPermissions = listOf("android.permission.ACCESS_FINE_LOCATION") },
        )
        val byApp = PermissionAuditor.byApp(facts)
        var state by mutableStateOf(
            PermissionAuditUiState.Ready(
                viewMode = AuditViewMode.BY_APP,
                byApp = byApp,
                byPermission = PermissionAuditor.byPermission(facts),
                appCount = byApp.size,
                surprisingCount = PermissionAuditor.surprisingCount(byApp),
                canRevoke = true,
            ),
        )
        rule.setContent {
            PermissionAuditScreen(
                state = state,
                actions = PermissionAuditActions(
                    onViewModeSelected = { state = state.copy(viewMode = it) },
                    onRequestRevoke = { pkg, label, group -> state = state.copy(pendingRevoke = RevokeRequest(pkg, label, group)) },
                ),
            )
        }
        // appCount 2 is byApp.size, and the 1 comes from surprisingCount.
        rule.onNodeWithTag(PbwcTestTags.AUDITOR_SUMMARY)
            .assertTextEquals("2 apps hold a sensitive permission; 1 looks unexpected.")
        rule.onNodeWithTag(PbwcTestTags.auditorAppRow("com.torch")).assertExists()
        rule.onNodeWithText("Unexpected").assertExists()

        // The by-permission lens drops the app rows and groups by permission. RECORD_AUDIO must
        // land in the MICROPHONE card.
        rule.onNodeWithTag(PbwcTestTags.AUDITOR_TOGGLE_BY_PERMISSION).performClick()
        rule.onNodeWithTag(PbwcTestTags.auditorAppRow("com.torch")).assertDoesNotExist()
        val microphone = PbwcTestTags.auditorGroupCard("MICROPHONE")
        rule.onNodeWithTag(microphone).assertExists()

        // A Revoke button can appear on several cards, so the matcher keeps only those inside the
        // microphone card and clicks the first.
        rule.onAllNodes(hasText("Revoke") and hasAnyAncestor(hasTestTag(microphone))).onFirst().performClick()
        rule.onNodeWithTag(PbwcTestTags.AUDITOR_REVOKE_CONFIRM_DIALOG).assertExists()
        // The dialog names the group's display name and the app's label, which shows that the
        // RevokeRequest carried both.
        rule.onNodeWithText("Take Microphone away from \"Super Torch\"?").assertExists()
    }
}
