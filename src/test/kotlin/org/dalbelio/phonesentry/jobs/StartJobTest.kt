/*
 * Checks navigation from MainActivity's dashboard. Each destination's -entry tag must open a
 * screen showing its title, and Back must bring the dashboard back before the next route is tried.
 * A second test launches with the open-update extra and expects the Update screen right away.
 * Expected titles come from each screen's own content constants.
 */
package org.dalbelio.phonesentry.jobs

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.ui.DashboardContent
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditContent
import org.dalbelio.phonesentry.ui.advisor.ModelManagementContent
import org.dalbelio.phonesentry.ui.backup.BackupContent
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffContent
import org.dalbelio.phonesentry.ui.cpu.CpuUsageContent
import org.dalbelio.phonesentry.ui.disable.DisablePlanContentText
import org.dalbelio.phonesentry.ui.firewall.FirewallContentText
import org.dalbelio.phonesentry.ui.packages.PackageScreenContent
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardContent
import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusContent
import org.dalbelio.phonesentry.ui.update.UpdateContent
import org.dalbelio.phonesentry.ui.vpn.VpnContentText
import org.dalbelio.phonesentry.update.UpdateConstants
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The start opens the dashboard, every destination opens from it and Back returns; OPEN_UPDATE opens Update. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Builds the launch intent. With openUpdate, EXTRA_OPEN_UPDATE is set to true.
     */
    private fun launch(openUpdate: Boolean = false): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (openUpdate) intent.putExtra(UpdateConstants.EXTRA_OPEN_UPDATE, true)
        return ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }
    }

    /** Waits for [text] (a screen may show a loading state first). */
    private fun seen(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun dashboardOpensEachDestinationAndBack() {
        launch().use { scenario ->
            seen(DashboardContent.TITLE)
            // linkedMapOf keeps insertion order, so routes are visited in the listed order and a
            // failure stops at the first one that broke.
            val titles = linkedMapOf(
                "privacy" to PrivacyDashboardContent.TITLE, "packages" to PackageScreenContent.LIST_TITLE,
                "shizuku" to ShizukuStatusContent.TITLE, "cpu" to CpuUsageContent.TITLE,
                "auditor" to PermissionAuditContent.TITLE, "bootdiff" to BootDiffContent.TITLE,
                "disable" to DisablePlanContentText.TITLE, "firewall" to FirewallContentText.TITLE,
                "vpn" to VpnContentText.TITLE, "backup" to BackupContent.TITLE,
                "models" to ModelManagementContent.TITLE, "update" to UpdateContent.TITLE,
            )
            for ((route, title) in titles) {
                // Scrolling first reaches entries below the first screen of the dashboard.
                rule.onNodeWithTag("pbwc:$route-entry").performScrollTo().performClick()
                rule.waitForIdle()
                seen(title)
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                // Idling the main looper runs anything the back press queued there before the
                // compose rule waits for idle.
                shadowOf(Looper.getMainLooper()).idle()
                rule.waitForIdle()
                // The entry being present again shows the dashboard is back and ready for the next
                // route.
                rule.onNodeWithTag("pbwc:$route-entry").assertExists()
            }
        }
    }

    @Test fun openUpdateIntentLandsOnUpdateScreen() {
        launch(openUpdate = true).use {
            // Only launch's waitForIdle precedes this check, so the Update title must be on screen
            // right after start.
            rule.onNodeWithText(UpdateContent.TITLE).assertExists()
        }
    }
}
