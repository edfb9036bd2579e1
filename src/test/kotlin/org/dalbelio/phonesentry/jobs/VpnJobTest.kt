package org.dalbelio.phonesentry.jobs

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.PbwcApplication
import org.dalbelio.phonesentry.data.forgetPbwcDatabase
import org.dalbelio.phonesentry.netcapture.DropEgressTransport
import org.dalbelio.phonesentry.netcapture.SentryVpnService
import org.dalbelio.phonesentry.netcapture.ShadowVpnTun
import org.dalbelio.phonesentry.netcapture.SshAuthMethod
import org.dalbelio.phonesentry.netcapture.SshConfig
import org.dalbelio.phonesentry.netcapture.SshTransport
import org.dalbelio.phonesentry.netcapture.WireGuardConfig
import org.dalbelio.phonesentry.netcapture.WireGuardTransport
import org.dalbelio.phonesentry.testhost.IpEchoServer
import org.dalbelio.phonesentry.testhost.LoopbackDns
import org.dalbelio.phonesentry.testhost.LoopbackSshServer
import org.dalbelio.phonesentry.testhost.MullvadApiServer
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.dalbelio.phonesentry.ui.vpn.VpnContentText
import org.dalbelio.phonesentry.wg.wgbind.Wgbind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** SSH, WireGuard (.conf, Mullvad) and kill-switch egress, from MainActivity through the VPN screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnTun::class, ShadowVpnTun.Protect::class])
class VpnJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>() as PbwcApplication
    private var service: ServiceController<SentryVpnService>? = null

    /** VPN consent was given before (FirewallJobTest covers asking for it). */
    @Before fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    /** The TUN goes down; the database singleton outlives the app of a test, so the next test gets a fresh one. */
    @After fun reset() {
        ShadowVpnTun.reset()
        ShadowVpnService.reset()
        forgetPbwcDatabase()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }

    private fun open(route: String) = rule.onNodeWithTag("pbwc:$route-entry").performScrollTo().performClick()

    /** Delivers the service intents the app sent (Robolectric only records them) to the VPN service. */
    private fun runService() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val s = service ?: Robolectric.buildService(SentryVpnService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Start on the Firewall screen (the service comes up on the stand-in TUN), then the VPN screen. */
    private fun startFirewallThenOpenVpn(scenario: ActivityScenario<MainActivity>) {
        open("firewall")
        rule.onNodeWithTag(PbwcTestTags.FIREWALL_TOGGLE_BUTTON).performClick()
        runService()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        open("vpn")
    }

    private fun click(tag: String) {
        rule.onNodeWithTag(PbwcTestTags.VPN_SCREEN).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    private fun type(tag: String, text: String) {
        rule.onNodeWithTag(PbwcTestTags.VPN_SCREEN).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        runService()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun sshProfileConnectsPinsHostKeyEchoesExitIpAndAlertsOnChangedKey() {
        LoopbackSshServer("tester", "s3cret").use { ssh ->
            IpEchoServer().use {
                launch().use { scenario ->
                    startFirewallThenOpenVpn(scenario)
                    click(PbwcTestTags.VPN_EGRESS_SSH)
                    type(PbwcTestTags.VPN_SSH_NAME_FIELD, "Home box")
                    type(PbwcTestTags.VPN_SSH_HOST_FIELD, "127.0.0.1")
                    rule.onNodeWithTag(PbwcTestTags.VPN_SSH_PORT_FIELD).performTextReplacement("${ssh.port}")
                    type(PbwcTestTags.VPN_SSH_USER_FIELD, "tester")
                    click(PbwcTestTags.VPN_SSH_AUTH_PASSWORD)
                    type(PbwcTestTags.VPN_SSH_PASSWORD_FIELD, "s3cret")
                    click(PbwcTestTags.VPN_SSH_ADD_BUTTON)
                    awaitText(VpnContentText.SSH_ADD_OK)
                    val profile = app.container.firewall.egress.value.sshProfiles.single()
                    rule.waitUntil(15_000) { runService(); app.container.firewall.sshTunnelUp() }
                    assertEquals(ssh.fingerprint(), app.container.firewall.egress.value.sshProfiles.single().config.pinnedHostKeyFingerprint)

                    click(PbwcTestTags.VPN_CHECK_EXIT_IP_BUTTON)
                    awaitText("${VpnContentText.EXIT_IP_PREFIX} 127.0.0.1")

                    ssh.changeHostKey()
                    rule.onNodeWithTag(PbwcTestTags.VPN_SCREEN).performScrollToNode(hasTestTag(PbwcTestTags.vpnProfile(profile.id)))
                    rule.onNode(isSelectable() and hasAnyAncestor(hasTestTag(PbwcTestTags.vpnProfile(profile.id)))).performClick()
                    awaitText(VpnContentText.HOSTKEY_MISMATCH_TITLE)
                    assertEquals(false, app.container.firewall.sshTunnelUp())
                }
            }
        }
    }

    @Test fun wireGuardConfImportAndMullvadRegistrationAddProfiles() {
        MullvadApiServer(account = "1234567890123456").use {
            launch().use {
                open("vpn")
                click(PbwcTestTags.VPN_EGRESS_WIREGUARD)
                type(PbwcTestTags.VPN_CUSTOM_NAME_FIELD, "Office")
                type(PbwcTestTags.VPN_CUSTOM_CONF_FIELD, conf(Wgbind.generateKeypair().publicKey, "127.0.0.1:51820"))
                click(PbwcTestTags.VPN_IMPORT_BUTTON)
                awaitText(VpnContentText.CUSTOM_IMPORT_OK)
                rule.onNodeWithTag(PbwcTestTags.VPN_SCREEN).performScrollToNode(hasText("127.0.0.1:51820"))
                rule.onNodeWithTag(PbwcTestTags.VPN_CUSTOM_CONF_FIELD).performTextReplacement(conf("nope", "nowhere"))
                click(PbwcTestTags.VPN_IMPORT_BUTTON)
                awaitText("${VpnContentText.CUSTOM_IMPORT_FAILED}: PublicKey: missing or not a 32-byte base64 key, Endpoint: missing or not host:port")

                click(PbwcTestTags.VPN_EGRESS_MULLVAD)
                type(PbwcTestTags.VPN_MULLVAD_ACCOUNT_FIELD, "1234 5678 9012 3456")
                click(PbwcTestTags.VPN_MULLVAD_ADD_BUTTON)
                awaitText("Added Mullvad se-got")
                rule.onNodeWithTag(PbwcTestTags.VPN_SCREEN).performScrollToNode(hasText("se-got-wg-001 (127.0.0.1)"))
                assertEquals(2, app.container.firewall.egress.value.profiles.size)
            }
        }
    }

    @Test fun killSwitchWithoutValidProfileDropsEgress() {
        LoopbackDns(mapOf("example.org" to "192.0.2.7")).use { dns ->
            launch().use { scenario ->
                startFirewallThenOpenVpn(scenario)
                // WireGuard chosen with no profile and the kill switch on (its default): egress is dropped.
                click(PbwcTestTags.VPN_EGRESS_WIREGUARD)
                runService()
                ShadowVpnTun.current!!.send(dnsQuery("example.org"))
                assertNull(ShadowVpnTun.current!!.receive(3_000))
                assertTrue(dns.asked.isEmpty())
                // Kill switch off: the same query goes out directly and is answered.
                click(PbwcTestTags.VPN_KILLSWITCH_TOGGLE)
                runService()
                ShadowVpnTun.current!!.send(dnsQuery("example.org"))
                assertTrue(ShadowVpnTun.current!!.receive() != null)
                assertEquals(listOf("example.org"), dns.asked.toList())
            }
        }
    }

    /** The transports themselves: a login that fails after connecting, a DNS server that never answers, closed DNS sockets. */
    @Test fun egressTransportsReleaseWhatTheyOpenAndStopWaitingForASilentDnsServer() {
        val vpn = Robolectric.buildService(SentryVpnService::class.java).get()
        val loopback = InetAddress.getLoopbackAddress()
        LoopbackSshServer("tester", "s3cret").use { ssh ->
            fun transport(config: SshConfig) = SshTransport(vpn, SshTransport.Options.Builder(config, DropEgressTransport).build())
            // A key the client can't read fails after the connection is up; that connection is closed again.
            val unreadable = "-----BEGIN OPENSSH PRIVATE KEY-----\nbm90IGEga2V5\n-----END OPENSSH PRIVATE KEY-----"
            assertFalse(transport(SshConfig("127.0.0.1", ssh.port, "tester", SshAuthMethod.PRIVATE_KEY, unreadable)).start())
            val end = System.currentTimeMillis() + 5_000
            while (ssh.sessions > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(0, ssh.sessions)

            val up = transport(SshConfig("127.0.0.1", ssh.port, "tester", SshAuthMethod.PASSWORD, password = "s3cret"))
            assertTrue(up.start())
            ServerSocket(53, 1, loopback).use { silent ->
                thread(isDaemon = true) { runCatching { silent.accept().use { it.getInputStream().readAllBytes() } } }
                val dns = up.openDatagram()!!.apply { soTimeout = 500 }
                val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1)
                val send = thread(isDaemon = true) { runCatching { dns.send(DatagramPacket(query, query.size, loopback, 53)) } }
                send.join(10_000)
                assertFalse(send.isAlive)
                dns.close()
                assertTrue(dns.isClosed)
            }
            up.close()
        }
        val keys = Wgbind.generateKeypair()
        val config = WireGuardConfig(keys.privateKey, listOf("10.8.0.2/32"), emptyList(), keys.publicKey, endpointHost = "127.0.0.1", endpointPort = 51820)
        val wg = WireGuardTransport(vpn, config, true, DropEgressTransport)
        assertTrue(wg.start())
        val dns = wg.openDatagram()!!
        dns.close()
        assertTrue(dns.isClosed)
        wg.close()
    }

    /** A UDP/IPv4 DNS A query from an app behind the TUN to the loopback resolver. */
    private fun dnsQuery(name: String): ByteArray {
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + labels + byteArrayOf(0, 0, 1, 0, 1)
        val p = ByteArray(28 + dns.size)
        byteArrayOf(0x45, 0, (p.size shr 8).toByte(), p.size.toByte(), 0, 0, 0, 0, 64, 17).copyInto(p)
        byteArrayOf(10, 0, 0, 2, 127, 0, 0, 1).copyInto(p, 12)
        val udp = 8 + dns.size
        byteArrayOf(0x9c.toByte(), 0x40, 0, 53, (udp shr 8).toByte(), udp.toByte()).copyInto(p, 20)
        dns.copyInto(p, 28)
        return p
    }

    private fun conf(peerKey: String, endpoint: String) = """
        [Interface]
        PrivateKey = ${Wgbind.generateKeypair().privateKey}
        Address = 10.8.0.2/32
        [Peer]
        PublicKey = $peerKey
        Endpoint = $endpoint
    """.trimIndent()
}
