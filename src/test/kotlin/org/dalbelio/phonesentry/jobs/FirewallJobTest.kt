/*
 * Runs the firewall end to end: the UI toggle asks for VPN consent, deliver passes the app's
 * service intents to a SentryVpnService built by Robolectric, and hand-built IPv4 packets go into
 * and out of the TUN through ShadowVpnTun. DNS queries show blocking by the tracker list and
 * forwarding to a local resolver, a TCP SYN from a blocked app gets a reset, an imported hosts
 * file extends the blocklist, and connection log rows are read back on screen. ShadowVpnTun keeps
 * static state such as the current TUN and the port owners, so it is reset after the test.
 */
package org.dalbelio.phonesentry.jobs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.net.InetAddress
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.netcapture.SentryVpnService
import org.dalbelio.phonesentry.netcapture.ShadowVpnTun
import org.dalbelio.phonesentry.testhost.LoopbackDns
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Start the firewall, then DNS and app traffic through the TUN is decided, logged, and Stop ends the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnTun::class, ShadowVpnTun.Protect::class, ShadowVpnTun.SocketOwners::class])
class FirewallJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built and created lazily, so the service first exists when deliver needs it, after the app
     * has asked to start it.
     */
    private val service by lazy { Robolectric.buildService(SentryVpnService::class.java).create().get() }
    /**
     * Each delivered intent gets the next start id, numbered the way the system would number them.
     */
    private var startId = 0

    @After fun closeTun() = ShadowVpnTun.reset()

    /** Plays the system: each intent the app sent to a service reaches SentryVpnService. */
    private fun deliver() {
        // nextStartedService consumes one intent per call and gives null when none remain, which
        // ends the loop through return.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, ++startId)
    }

    private fun seen(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The connection log's row showing [line] also shows [texts] (nodes in the row's band on screen). */
    private fun logRow(line: String, vararg texts: String) {
        // Scrolls the line into view first so its node is composed and has bounds on screen.
        rule.onNodeWithTag("pbwc:firewall-content").performScrollToNode(hasText(line))
        val l = rule.onNode(hasText(line)).fetchSemanticsNode().boundsInRoot
        // A node counts as part of the row when it overlaps the band from one line height above
        // the line's top down to its bottom; e.g. a line at top 100 with height 20 accepts nodes
        // overlapping 80 to 120.
        for (t in texts) assertTrue(t, rule.onAllNodes(hasText(t)).fetchSemanticsNodes().any { it.boundsInRoot.bottom > l.top - l.height && it.boundsInRoot.top < l.bottom })
    }

    /** IPv4 packet from the TUN's address; [l4] is the UDP or TCP segment. */
    private fun ip(proto: Int, dst: String, l4: ByteArray): ByteArray {
        // A 20-byte IPv4 header with no options, which the fixed offsets in query and the RST
        // check rely on.
        val h = ByteArray(20)
        // 0x45 is version 4 with a five-word header, the total length goes big-endian into bytes 2
        // and 3, TTL 64 into byte 8 and the protocol number into byte 9.
        h[0] = 0x45; h[3] = (20 + l4.size).toByte(); h[2] = ((20 + l4.size) shr 8).toByte(); h[8] = 64; h[9] = proto.toByte()
        // Bytes 12 to 15 hold the source, the TUN's own address, so the packet looks like it came
        // from a local app.
        byteArrayOf(10, 111, 222.toByte(), 2).copyInto(h, 12)
        // Bytes 16 to 19 hold the destination.
        InetAddress.getByName(dst).address.copyInto(h, 16)
        return h + l4
    }

    /**
     * Source and destination ports in network byte order, the first four bytes of both UDP and TCP
     * headers.
     */
    private fun ports(src: Int, dst: Int) = byteArrayOf((src shr 8).toByte(), src.toByte(), (dst shr 8).toByte(), dst.toByte())

    /** Sends a DNS A query for [name] to [server] and returns the reply's rcode and its last 4 bytes. */
    private fun query(name: String, server: String): Pair<Int, String> {
        // DNS header with id 0x1234, recursion desired and one question, then the name as
        // length-prefixed labels, a zero terminator, type A and class IN.
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        // The UDP length counts its 8-byte header plus the DNS payload; the two zero bytes after
        // it mean no UDP checksum over IPv4.
        val len = 8 + dns.size
        // Protocol 17 is UDP, from source port 40000 to port 53.
        ShadowVpnTun.current!!.send(ip(17, server, ports(40000, 53) + byteArrayOf((len shr 8).toByte(), len.toByte(), 0, 0) + dns))
        val r = ShadowVpnTun.current!!.receive()!!
        // The rcode is the low nibble of DNS header byte 3, after the 20-byte IP and 8-byte UDP
        // headers; the last 4 bytes are read as the answer's IPv4 address, which only an A-record
        // reply gives, so NXDOMAIN callers use only first.
        return (r[20 + 8 + 3].toInt() and 0x0F) to InetAddress.getByAddress(r.copyOfRange(r.size - 4, r.size)).hostAddress!!
    }

    /** Plays the activity the app started for a result (after [check] on its intent): answers RESULT_OK with [data]. */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent?, check: (Intent) -> Unit) = scenario.onActivity {
        val asked = shadowOf(it).peekNextStartedActivityForResult()
        check(asked.intent)
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    @Test fun startFilterImportLogAndStop() {
        val pkg = "com.example.leakytorch"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = 10_123; nonLocalizedLabel = "Leaky Torch" }
        })
        // Maps uid 10_123 back to the package, so the log can name the app that owns a flow.
        shadowOf(app.packageManager).setPackagesForUid(10_123, pkg)
        val hosts = Uri.parse("content://picker.test/document/hosts.txt")
        // The picked hosts file: one comment line and one domain.
        shadowOf(app.contentResolver).registerInputStreamSupplier(hosts) {
            ByteArrayInputStream("# my list\n0.0.0.0 metrics.sneaky.example\n".toByteArray())
        }
        // LoopbackDns answers news.example and records every name it is asked for.
        LoopbackDns(mapOf("news.example" to "203.0.113.7")).use { upstream ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.onNodeWithTag("pbwc:firewall-entry").performScrollTo().performClick()
                seen("Firewall off")
                rule.onNodeWithTag("pbwc:firewall-toggle").performClick()
                // Plays the VPN consent dialog: the user allows, and from then on prepare() finds consent.
                answer(scenario, null) { ShadowVpnService.setPrepareResult(null) }
                // The toggle's start intent reaches the service only here.
                deliver()
                seen("Firewall active")

                // Queries to an address the code doesn't name (TEST-NET) are answered on-device or not at all;
                // loopback is never blocked, so the allowed one goes to the stand-in resolver there.
                assertEquals(3, query("doubleclick.net", "192.0.2.53").first)
                assertEquals(0 to "203.0.113.7", query("news.example", "127.0.0.1"))
                // Only the allowed name reached the resolver, so the blocked query never left the
                // device.
                assertEquals(listOf("news.example"), upstream.asked)

                rule.onNodeWithTag("pbwc:firewall-content").performScrollToNode(hasTestTag(PbwcTestTags.firewallApp(pkg)))
                // The Block button inside this app's row, not any other row's.
                rule.onNode(hasText("Block") and hasAnyAncestor(hasTestTag(PbwcTestTags.firewallApp(pkg)))).performClick()
                // The rule change goes to the service as an intent, so it must be delivered before
                // traffic is sent.
                deliver()
                // Source port 41000 is owned by uid 10_123, which ties the SYN below to the
                // blocked app.
                ShadowVpnTun.owners[41000] = 10_123
                // A 20-byte TCP header: data offset of five words (0x50), the SYN flag (0x02) and
                // window high byte 0x40.
                val syn = ByteArray(20).also { ports(41000, 443).copyInto(it); it[12] = 0x50; it[13] = 0x02; it[14] = 0x40 }
                ShadowVpnTun.current!!.send(ip(6, "192.0.2.80", syn))
                assertTrue(ShadowVpnTun.current!!.receive()!![20 + 13].toInt() and 0x04 != 0) // RST

                rule.onNodeWithTag("pbwc:firewall-blocklist-import").performScrollTo().performClick()
                answer(scenario, Intent().setData(hosts)) { assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action) }
                // Counts the asset's domain lines; the import adds one name not among them, so the
                // label reads builtin plus one.
                val builtin = app.assets.open("default_trackers.txt").bufferedReader().readLines().count { it.startsWith("0.0.0.0") }
                seen("Use tracker blocklist (${builtin + 1} domains)")
                // The imported domain is now answered with NXDOMAIN as well.
                assertEquals(3, query("metrics.sneaky.example", "192.0.2.53").first)

                logRow("UDP doubleclick.net:53", "Tracker")
                logRow("UDP news.example:53", "Allowed")
                // The blocked TCP flow is logged with the label of the installed package that owns
                // the uid.
                logRow("TCP 192.0.2.80:443", "Blocked", "Leaky Torch")
                logRow("UDP metrics.sneaky.example:53", "Tracker")

                // Scrolls back up to the toggle, which the log rows pushed out of view.
                rule.onNodeWithTag("pbwc:firewall-content").performScrollToNode(hasTestTag("pbwc:firewall-toggle"))
                rule.onNodeWithTag("pbwc:firewall-toggle").performClick()
                deliver()
                seen("Firewall off")
                // The service stopped itself in answer to the stop intent.
                assertTrue(shadowOf(service).isStoppedBySelf)
            }
        }
    }
}
