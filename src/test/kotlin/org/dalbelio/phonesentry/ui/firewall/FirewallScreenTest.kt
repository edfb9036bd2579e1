/*
 * Checks that the firewall screen's two switches and its per-app policy chips write through to
 * FirewallController's config flow. A real controller and the shared database are used, so the
 * database is forgotten after each test to keep stored settings out of the next one. One labelled
 * package is installed, so the app list has a single known row to scroll to and change.
 */
package org.dalbelio.phonesentry.ui.firewall

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.data.forgetPbwcDatabase
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.netcapture.AppPolicy
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.ui.ComposeHostRule
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2000dp")
class FirewallScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shared instance from PbwcDatabase.get; closeDb forgets it so the next test gets a fresh
     * one.
     */
    private val db = PbwcDatabase.get(app)

    @After
    fun closeDb() {
        forgetPbwcDatabase()
    }

    @Test
    fun switchesAndAppPolicyChipsWriteTheControllerConfig() {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.example.alpha"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.alpha"; uid = 10123; nonLocalizedLabel = "Alpha" }
            },
        )
        val controller = FirewallController(app, AnalyticsRecorder(db.analyticsDao(), MainScope()), db.appSettingDao())
        val model = FirewallViewModel(controller, PackageInventory(app), app.packageManager)
        rule.setContent { FirewallScreen(model) }

        rule.onNodeWithTag(PbwcTestTags.FIREWALL_STATUS).assertTextEquals("Firewall off")
        rule.onNodeWithTag(PbwcTestTags.FIREWALL_TOGGLE_BUTTON).assertTextEquals("Start firewall")
        rule.onNodeWithText("Allow apps by default (block only chosen apps)").assertIsDisplayed()
        // The default-policy switch starts off, meaning allow by default; one click flips it and
        // the description changes to block by default.
        rule.onNodeWithTag(PbwcTestTags.FIREWALL_DEFAULT_POLICY).assertIsOff().performClick()
        rule.onNodeWithText("Block apps by default (allow only chosen apps)").assertIsDisplayed()
        // The fail-mode switch starts on, meaning fail open; one click turns it off, which the
        // screen describes as fail closed.
        rule.onNodeWithTag(PbwcTestTags.FIREWALL_FAIL_MODE).assertIsOn().performClick()
        rule.onNodeWithText("Fail closed (drop traffic if the firewall errors)").assertIsDisplayed()
        // After the two clicks the config must hold defaultBlock true and failOpen false, which
        // proves the switches write to the controller and not only to local UI state.
        assertEquals(true to false, controller.config.value.let { it.defaultBlock to it.failOpen })

        val row = hasTestTag(PbwcTestTags.firewallApp("com.example.alpha"))
        // The app list loads asynchronously; calling waitForIdle inside the condition lets pending
        // main-looper work run between polls, for up to 10 seconds.
        rule.waitUntil(10_000) { rule.waitForIdle(); model.appRows.value.isNotEmpty() }
        // Scrolls the container until the tagged row is composed, because lazy content does not
        // create rows that are off screen.
        rule.onNodeWithTag(PbwcTestTags.FIREWALL_CONTENT).performScrollToNode(row)
        rule.onNode(hasText("Alpha") and hasAnyAncestor(row)).assertIsDisplayed()
        // hasAnyAncestor limits each chip lookup to this app's row, so a same-labelled chip in
        // another row cannot match; the row starts on Default.
        rule.onNode(hasText("Default") and hasAnyAncestor(row)).assertIsSelected()
        rule.onNode(hasText("Block") and hasAnyAncestor(row)).performClick().assertIsSelected()
        // Choosing Block in the UI must be stored in the controller's config for that package.
        assertEquals(AppPolicy.BLOCK, controller.config.value.policyFor("com.example.alpha"))
    }
}
