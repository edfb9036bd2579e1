/*
 * Exercises the VPN screen's egress picker against a real FirewallController backed by the shared
 * database. It checks that each egress type shows only its own form, and that the SSH form
 * validates input before saving a profile. Choosing a type writes it to the controller at once,
 * even when a following import fails. Adding a valid SSH profile both stores it and makes it
 * active. The database is forgotten after each test so stored egress state does not carry over.
 */
package org.dalbelio.phonesentry.ui.vpn

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.data.forgetPbwcDatabase
import org.dalbelio.phonesentry.netcapture.EgressType
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.ui.ComposeHostRule
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h3000dp")
class VpnScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = PbwcDatabase.get(app)

    @After
    fun closeDb() {
        forgetPbwcDatabase()
    }

    @Test
    fun egressChoiceShowsItsFormAndSshFormAddsActiveProfile() {
        val controller = FirewallController(app, AnalyticsRecorder(db.analyticsDao(), MainScope()), db.appSettingDao())
        rule.setContent { VpnScreen(VpnViewModel(controller)) }

        // DIRECT is the selected egress on a fresh database, and it is described as not tunnelled.
        rule.onNodeWithTag(PbwcTestTags.VPN_EGRESS_DIRECT).assertIsSelected()
        rule.onNodeWithText(VpnContentText.NOT_TUNNELLED).assertIsDisplayed()
        rule.onNodeWithTag(PbwcTestTags.VPN_EGRESS_MULLVAD).performClick().assertIsSelected()
        rule.onNodeWithTag(PbwcTestTags.VPN_EGRESS_WIREGUARD).assertIsNotSelected()
        rule.onNodeWithTag(PbwcTestTags.VPN_MULLVAD_ACCOUNT_FIELD).assertIsDisplayed()
        // Only the selected type's form exists; the custom config field belongs to the WIREGUARD
        // choice.
        rule.onNodeWithTag(PbwcTestTags.VPN_CUSTOM_CONF_FIELD).assertDoesNotExist()
        rule.onNodeWithTag(PbwcTestTags.VPN_EGRESS_WIREGUARD).performClick()
        // A bare section header with no keys or peers, so importing it must fail.
        rule.onNodeWithTag(PbwcTestTags.VPN_CUSTOM_CONF_FIELD).performTextInput("[Interface]")
        rule.onNodeWithTag(PbwcTestTags.VPN_IMPORT_BUTTON).performClick()
        rule.onNodeWithText(VpnContentText.CUSTOM_IMPORT_FAILED, substring = true).assertIsDisplayed()
        // Selecting WIREGUARD already set the controller's egress type, although the import
        // failed.
        assertEquals(EgressType.WIREGUARD, controller.egress.value.type)

        rule.onNodeWithTag(PbwcTestTags.VPN_EGRESS_SSH).performClick().assertIsSelected()
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_KEY_FIELD).assertIsDisplayed()
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_AUTH_PASSWORD).performClick()
        // Switching to password authentication removes the key field.
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_KEY_FIELD).assertDoesNotExist()
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_USER_FIELD).performTextInput("alice")
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_PASSWORD_FIELD).performTextInput("pw")
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_ADD_BUTTON).performScrollTo().performClick()
        // User and password alone are rejected while the host is still empty.
        rule.onNodeWithText(VpnContentText.SSH_ADD_INVALID).assertIsDisplayed()
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_HOST_FIELD).performTextInput("127.0.0.1")
        // Replacement rather than input, so any text already in the port field is overwritten
        // instead of appended to.
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_PORT_FIELD).performTextReplacement("2222")
        rule.onNodeWithTag(PbwcTestTags.VPN_SSH_ADD_BUTTON).performScrollTo().performClick()
        rule.onNodeWithText(VpnContentText.SSH_ADD_OK).assertIsDisplayed()

        val profile = controller.egress.value.sshProfiles.single()
        assertEquals("alice@127.0.0.1:2222" to "pw", profile.exitLabel to profile.config.password)
        // Adding the profile also makes it the active one.
        assertEquals(profile.id, controller.egress.value.activeSshProfileId)
        rule.onNodeWithText("alice@127.0.0.1:2222").performScrollTo().assertIsDisplayed()
    }
}
