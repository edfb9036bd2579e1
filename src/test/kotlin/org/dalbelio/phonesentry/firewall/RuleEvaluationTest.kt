/*
 * Checks the firewall's pure decision path: blocklist text becomes entries, a RuleSet and a flow
 * context give a Decision, and FirewallEngine.decide adds the domain blob to choose an
 * enforcement. Rules are built with FirewallRule.of, which reads the shared AntiLockout.ownUid, so
 * the anti-lockout test sets that global and the @After hook clears it. Flows come from ctx, which
 * fixes the remote address, so each assertion varies only uid, domain, port and transport.
 */
package org.dalbelio.phonesentry.firewall

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleEvaluationTest {
    /**
     * AntiLockout.ownUid is static state that makes FirewallRule.of throw for rules that would cut
     * off that uid; clearing it after each test keeps results independent of test order.
     */
    @After fun clearOwnUid() { AntiLockout.ownUid = null }

    @Test
    fun blocklistParserReadsEachFormat() {
        // Runs the parser over the given lines and collects its lazy sequence, so each format is
        // checked as one ordered list of entries.
        fun parse(format: BlocklistFormat, vararg lines: String) =
            BlocklistParser.parse(lines.asSequence(), format).toList()
        assertEquals(
            listOf(BlocklistEntry("ads.example.com", false), BlocklistEntry("t.example.org", false)),
            parse(
                BlocklistFormat.HOSTS, "# comment", "0.0.0.0 Ads.Example.com # inline",
                "127.0.0.1 t.example.org", "192.168.1.2 lan.example.com", "0.0.0.0 localhost",
            ),
        )
        // ABP keeps ||domain^ rules, marks the @@ exception with a true second field, keeps the
        // $third-party option but drops $script, and ignores the title, the cosmetic ## rule, the
        // path rule and the regex.
        assertEquals(
            listOf(
                BlocklistEntry("ads.example.com", false), BlocklistEntry("ok.example.com", true),
                BlocklistEntry("x.example.com", false),
            ),
            parse(
                BlocklistFormat.ABP, "! title", "||ads.example.com^", "@@||ok.example.com^",
                "||x.example.com^\$third-party", "||y.example.com^\$script", "example.com##.banner",
                "||z.example.com/path", "/ads[0-9]/",
            ),
        )
        // PLAIN strips a leading *. and a trailing dot and lowercases; lines with a space, without
        // a dot or with an invalid character are dropped.
        assertEquals(
            listOf(BlocklistEntry("tracker.example.net", false)),
            parse(BlocklistFormat.PLAIN, "*.Tracker.Example.net.", "two words.com", "nodot", "bad!.com"),
        )
    }

    private val app = 10_123
    private val other = 10_456
    private val remote = IpAddr.V4(0x0A000001) // never contacted: evaluation is pure

    /**
     * configure runs after domain and port are set, so a caller can override either; with no
     * transport set, the flow falls under the WIFI default, as the ALLOW for ctx(other) shows.
     */
    private fun ctx(uid: Int, domain: String? = null, port: Int = 443, configure: FlowCtx.Builder.() -> Unit = {}) =
        FlowCtx.of(uid, remote) { this.domain = domain; dstPort = port; configure() }

    @Test
    fun evaluatorDecidesAcrossTiersDefaultsAndBlocklist() {
        val perApp = FirewallRule.of(1, RuleTier.PER_APP, Decision.REJECT) { uid = app }
        val allowDomain = FirewallRule.of(2, RuleTier.PER_APP, Decision.ALLOW) { uid = app; domainSuffix = "ok.example.com" }
        val cellOnly = FirewallRule.of(3, RuleTier.CONDITIONAL, Decision.DROP) { uid = other; requiredConditions = Condition.CELLULAR }
        // Only WIFI has a default, so another transport with no matching rule ends at
        // fallbackPolicy, and a flow with FlowCtx.UID_UNKNOWN gets unknownUidPolicy.
        val rules = RuleSet(
            rules = listOf(perApp, allowDomain, cellOnly), ownUid = 10_001,
            defaultPolicy = mapOf(NetTransport.WIFI to Decision.ALLOW), fallbackPolicy = Decision.DROP,
            unknownUidPolicy = Decision.REJECT,
        )
        // Per-app: the more specific allow beats the app's blanket reject.
        assertEquals(Decision.REJECT, evaluate(rules, ctx(app)))
        // domainSuffix also covers subdomains: api.ok.example.com falls under ok.example.com.
        assertEquals(Decision.ALLOW, evaluate(rules, ctx(app, "api.ok.example.com")))
        // Conditions, then the transport's default, then the fallback (default block), then unknown uids.
        assertEquals(Decision.DROP, evaluate(rules, ctx(other) { transport = NetTransport.CELLULAR }))
        assertEquals(Decision.ALLOW, evaluate(rules, ctx(other)))
        // ETHERNET has no entry in defaultPolicy, so the flow falls through to the DROP fallback.
        assertEquals(Decision.DROP, evaluate(rules, ctx(other) { transport = NetTransport.ETHERNET }))
        assertEquals(Decision.REJECT, evaluate(rules, ctx(FlowCtx.UID_UNKNOWN)))
        // Anti-lockout: the own uid and loopback/link-local destinations are always allowed.
        assertEquals(Decision.ALLOW, evaluate(rules, ctx(10_001) { transport = NetTransport.ETHERNET }))
        // app has a blanket REJECT rule, yet this loopback destination is still allowed.
        assertEquals(Decision.ALLOW, evaluate(rules, FlowCtx.of(app, IpAddr.V4(0x7F000001))))
        // The V6 address is given as its high and low 64-bit halves, and the high half carries the
        // link-local prefix.
        assertEquals(Decision.ALLOW, evaluate(rules, FlowCtx.of(app, IpAddr.V6(0xFE80000000000000uL.toLong(), 5))))

        // Blocklist: a listed domain (or subdomain) is rejected at GLOBAL_DENY, answered per protocol.
        val blob = DomainBlobBuilder.build(sequenceOf("tracker.example.com"))
        // No rules and only ownUid, so any REJECT below comes from the blob, not from a rule.
        val open = RuleSet(rules = emptyList(), ownUid = 10_001)
        val hit = FirewallEngine.decide(open, blob, ctx(other, "cdn.tracker.example.com"))
        assertEquals(FirewallOutcome(Decision.REJECT, Enforcement.SYNTHESISE_TCP_RST, "cdn.tracker.example.com", true), hit)
        // The same listed domain on port 53 is answered as a DNS NXDOMAIN rather than the TCP RST
        // that ctx's default port 443 gets.
        assertEquals(Enforcement.SYNTHESISE_NXDOMAIN, FirewallEngine.decide(open, blob, ctx(other, "tracker.example.com", 53)).enforcement)
        // Matching follows label boundaries: nottracker.example.com shares the text suffix but is
        // not a subdomain, so matchedBlocklist stays false.
        assertFalse(FirewallEngine.decide(open, blob, ctx(other, "nottracker.example.com")).matchedBlocklist)
        // With no blob the domain is not checked against any list, and the open RuleSet allows it.
        assertEquals(Decision.ALLOW, FirewallEngine.decide(open, null, ctx(other, "tracker.example.com")).decision)
    }

    @Test
    fun antiLockoutRefusesRulesThatWouldCutOffTheAppOrLocalScopes() {
        AntiLockout.ownUid = 10_001
        // A deny rule on the own uid would block this app itself.
        assertThrows(AntiLockout.LockoutException::class.java) { FirewallRule.of(1, RuleTier.PER_APP, Decision.DROP) { uid = 10_001 } }
        // A GLOBAL_DENY with no uid would also cover the own uid, so it is refused.
        assertThrows(AntiLockout.LockoutException::class.java) { FirewallRule.of(2, RuleTier.GLOBAL_DENY, Decision.REJECT) }
        assertThrows(AntiLockout.LockoutException::class.java) {
            // A deny for another app is still refused when its CIDR covers a loopback range.
            FirewallRule.of(3, RuleTier.PER_APP, Decision.DROP) { uid = app; cidr = Cidr(IpAddr.V4(0x7F000000), 8) }
        }
        // Allows always pass, and PANIC may deny without a uid.
        assertTrue(FirewallRule.of(4, RuleTier.PER_APP, Decision.ALLOW) { uid = 10_001 }.enabled)
        // PANIC accepts a uid-less deny even while ownUid is set, unlike GLOBAL_DENY above.
        assertTrue(FirewallRule.of(5, RuleTier.PANIC, Decision.DROP).enabled)
    }
}
