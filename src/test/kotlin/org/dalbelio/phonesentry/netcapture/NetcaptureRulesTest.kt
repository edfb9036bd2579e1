/*
 * Pure-logic checks for the netcapture layer, run without an Android runtime. Config codecs must
 * round-trip every field and fall back to defaults on null or malformed input. The WireGuard conf
 * parser must return either a config or a map of errors keyed by field name. The SOCKS5 helpers
 * must parse greetings, requests and UDP headers and encode replies byte for byte. The rule sets
 * RuleSetBuilder produces are fed to the firewall's evaluate function to check per-uid decisions.
 */
package org.dalbelio.phonesentry.netcapture

import java.util.Base64
import org.dalbelio.phonesentry.firewall.Decision
import org.dalbelio.phonesentry.firewall.FlowCtx
import org.dalbelio.phonesentry.firewall.IpAddr
import org.dalbelio.phonesentry.firewall.NetTransport
import org.dalbelio.phonesentry.firewall.evaluate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetcaptureRulesTest {
    /**
     * Builds a 32-byte key whose bytes run seed, seed+1, … and Base64-encodes it. Different seeds
     * give distinct keys of the right length.
     */
    private fun key(seed: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { (seed + it).toByte() })

    @Test
    fun configCodecsRoundTrip() {
        // Every field is set away from its default, so a field the codec drops shows up as a
        // mismatch.
        val fw = FirewallConfig(
            defaultBlock = true, perApp = mapOf("com.a" to AppPolicy.ALLOW, "com.b" to AppPolicy.BLOCK),
            blockOnCellularOnly = setOf("com.c"), failOpen = false, blocklistEnabled = false,
            enforcementMode = EnforcementMode.FORWARDING,
        )
        assertEquals(fw, FirewallConfigCodec.decode(FirewallConfigCodec.encode(fw)))
        assertEquals(FirewallConfig(), FirewallConfigCodec.decode(FirewallConfigCodec.encode(FirewallConfig())))
        // A null input decodes to the default config.
        assertEquals(FirewallConfig(), FirewallConfigCodec.decode(null))

        val wg = WireGuardConfig(key(1), listOf("10.0.0.2/32"), listOf("10.0.0.1"), key(2), key(3), "127.0.0.1", 51820)
        val ssh = SshConfig("127.0.0.1", username = "u", authMethod = SshAuthMethod.PASSWORD, password = "p")
        val eg = EgressSettings(
            type = EgressType.SSH, activeProfileId = "w", killSwitch = false,
            profiles = listOf(WgProfile("w", "WG", WgProfileSource.CUSTOM, wg, "127.0.0.1:51820")),
            sshProfiles = listOf(SshProfile("s", "SSH", ssh, ssh.exitLabel())), activeSshProfileId = "s",
        )
        assertEquals(eg, EgressSettingsCodec.decode(EgressSettingsCodec.encode(eg)))
        // Malformed input decodes to defaults instead of throwing.
        assertEquals(EgressSettings(), EgressSettingsCodec.decode("{not json"))
    }

    @Test
    fun wireGuardConfParserAcceptsAGoodConfAndNamesEveryBadField() {
        // Covers a comment line, two comma-separated addresses including IPv6, and a bracketed
        // IPv6 endpoint.
        val good = """
            [Interface]
            PrivateKey = ${key(1)}
            Address = 10.0.0.2/32, fd00::2/128
            DNS = 10.0.0.1
            # a comment
            [Peer]
            PublicKey = ${key(2)}
            Endpoint = [::1]:51820
            AllowedIPs = 0.0.0.0/0
            PersistentKeepalive = 25
        """.trimIndent()
        val expected = WireGuardConfig(
            privateKeyB64 = key(1), addresses = listOf("10.0.0.2/32", "fd00::2/128"), dns = listOf("10.0.0.1"),
            peerPublicKeyB64 = key(2), endpointHost = "::1", endpointPort = 51820,
            allowedIps = listOf("0.0.0.0/0"), persistentKeepalive = 25,
        )
        // The parser strips the brackets from the endpoint host and splits the comma lists.
        assertEquals(WireGuardConfigParser.ParseResult.Ok(expected), WireGuardConfigParser.parse(good))
        val uapi = expected.toUapiConfig()!!
        // The UAPI text writes the key as hex: key(1)'s bytes 1, 2, 3, 4, 5 give "0102030405". The
        // IPv6 endpoint is re-bracketed. Passing uapi as the assertion message prints it on
        // failure.
        assertTrue(uapi, uapi.startsWith("private_key=0102030405") && "endpoint=[::1]:51820\n" in uapi)

        // One fault per field: a key far too short, no Address line at all, an Endpoint without a
        // port, and a non-numeric keepalive.
        val bad = "[Interface]\nPrivateKey = abc=\n[Peer]\nPublicKey = ${key(2)}\nEndpoint = 127.0.0.1\nPersistentKeepalive = soon\n"
        val result = WireGuardConfigParser.parse(bad) as WireGuardConfigParser.ParseResult.Invalid
        // Every bad field is reported at once. The valid PublicKey is absent from the error map.
        assertEquals(setOf("PrivateKey", "Address", "Endpoint", "PersistentKeepalive"), result.errors.keys)
    }

    @Test
    fun socks5RequestsParseAndRepliesEncode() {
        // Version 5 with 2 methods, 2 and 0. parseGreeting returns the bytes consumed, 2 + 2 = 4.
        val greeting = byteArrayOf(5, 2, 2, 0)
        assertEquals(4, Socks5Protocol.parseGreeting(greeting, 4))
        assertTrue(Socks5Protocol.offersNoAuth(greeting, 4))
        // With only 3 bytes available the methods are incomplete, and -1 means more input is
        // needed.
        assertEquals(-1, Socks5Protocol.parseGreeting(greeting, 3)) // methods not all read yet

        fun request(vararg addr: Int) = byteArrayOf(5, 1, 0) + addr.map { it.toByte() }.toByteArray()
        // 0x1F, 0x90 is port 8080. The 10 in the expected Request is the bytes consumed: 3 + 1 + 4
        // + 2.
        val v4 = Socks5Protocol.parseRequest(request(1, 127, 0, 0, 1, 0x1F, 0x90), 10)
        assertEquals(Socks5Protocol.Request(1, Socks5Protocol.Destination(Socks5Protocol.AddrKind.IPV4, "127.0.0.1", 8080), 10), v4)
        val name = "example.com".toByteArray()
        val dom = byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf(1, 0xBB.toByte())
        assertEquals(Socks5Protocol.Destination(Socks5Protocol.AddrKind.DOMAIN, "example.com", 443), Socks5Protocol.parseRequest(dom, dom.size)?.destination)
        // A request one byte short parses to null rather than a partial result.
        assertNull(Socks5Protocol.parseRequest(dom, dom.size - 1))
        // reply puts its first argument in the REP byte and encodes the IPv4 address with ATYP 1.
        assertArrayEquals(byteArrayOf(5, 2, 0, 1, 127, 0, 0, 1, 0x1F, 0x90.toByte()), Socks5Protocol.reply(2, "127.0.0.1", 8080))

        // UDP: the reply header names the datagram's destination, which parses back unchanged.
        for (dst in listOf(
            Socks5Protocol.Destination(Socks5Protocol.AddrKind.IPV6, "0:0:0:0:0:0:0:1", 53),
            Socks5Protocol.Destination(Socks5Protocol.AddrKind.DOMAIN, "example.com", 53),
        )) {
            // Only the first 3 of the 4 buffer bytes become payload, so the trailing 0 must not
            // appear after parsing.
            val dgram = Socks5Protocol.buildUdpReply(dst, byteArrayOf(9, 8, 7, 0), 3)
            val parsed = Socks5Protocol.parseUdp(dgram, dgram.size)!!
            assertEquals(dst, parsed.destination)
            assertArrayEquals(byteArrayOf(9, 8, 7), dgram.copyOfRange(parsed.payloadOffset, dgram.size))
            // Byte 2 is the FRAG field. Any nonzero value makes parseUdp reject the datagram.
            dgram[2] = 1
            assertNull(Socks5Protocol.parseUdp(dgram, dgram.size)) // fragments are unsupported
        }
    }

    @Test
    fun ruleSetBuilderMapsPoliciesDefaultBlockAndCellularOnly() {
        // The own uid also appears in the package map, as "org.self".
        val own = 10_001
        val uids = mapOf("com.a" to 10_100, "com.b" to 10_200, "com.c" to 10_300, "org.self" to own)
        fun decide(config: FirewallConfig, uid: Int, transport: NetTransport = NetTransport.WIFI) =
            evaluate(RuleSetBuilder.build(config, own, uids), FlowCtx.of(uid, IpAddr.V4(0x0A000001)) { this.transport = transport })

        val allowByDefault = FirewallConfig(
            perApp = mapOf("com.b" to AppPolicy.BLOCK, "org.self" to AppPolicy.BLOCK), blockOnCellularOnly = setOf("com.c"),
        )
        // Under allow-by-default: com.b's BLOCK rejects it, and com.c is rejected only on
        // cellular.
        assertEquals(Decision.REJECT, decide(allowByDefault, 10_200))
        assertEquals(Decision.ALLOW, decide(allowByDefault, 10_300))
        assertEquals(Decision.REJECT, decide(allowByDefault, 10_300, NetTransport.CELLULAR))
        // An unlisted uid is allowed. The own uid is allowed even though its package, org.self, is
        // set to BLOCK.
        assertEquals(Decision.ALLOW, decide(allowByDefault, 10_400))
        assertEquals(Decision.ALLOW, decide(allowByDefault, own)) // the own uid is the RuleSet's ownUid

        val blockByDefault = FirewallConfig(defaultBlock = true, perApp = mapOf("com.a" to AppPolicy.ALLOW))
        assertEquals(Decision.ALLOW, decide(blockByDefault, 10_100))
        assertEquals(Decision.REJECT, decide(blockByDefault, 10_400))
        // An unknown uid gets no special treatment and falls under the default block.
        assertEquals(Decision.REJECT, decide(blockByDefault, FlowCtx.UID_UNKNOWN))
        assertEquals(Decision.ALLOW, decide(blockByDefault, own))
    }
}
