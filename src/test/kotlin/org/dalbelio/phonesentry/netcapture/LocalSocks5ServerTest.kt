/*
 * Exercises the local SOCKS5 server end to end over real loopback sockets. A stub Transport either
 * records and opens outbound connections or creates datagram sockets, and a Host supplies the
 * firewall inputs. Each test starts the server on a free port and stops it in `finally`. The
 * CONNECT test expects an IPv4 request to a local echo to be relayed, and a blocklisted domain to
 * be refused without ever being dialled, with both verdicts logged. The UDP test completes an
 * ASSOCIATE handshake, then sends a framed datagram to the relay port and expects the echo's
 * reversed payload back under the same header.
 */
package org.dalbelio.phonesentry.netcapture

import android.app.Application
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import org.dalbelio.phonesentry.firewall.IpDomainCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the app's container is not needed here
class LocalSocks5ServerTest {

    /**
     * Minimal firewall host: never cellular, disallowlist routing with no apps, and rules built
     * from a default FirewallConfig. Its lifecycle callbacks do nothing. The ConnectionLog it
     * returns is the one the CONNECT test later reads verdicts from.
     */
    private class Host : FirewallRuntimeHost {
        val connections = ConnectionLog()
        // The built-in asset list, as the controller loads it.
        val builtin = BlocklistImporter.loadBuiltin(RuntimeEnvironment.getApplication()).blob
        override fun log() = connections
        override fun isCellular() = false
        override fun appRouting() = AppRouting(RoutingMode.DISALLOWLIST, emptySet())
        override fun blocklist() = builtin
        /**
         * 10_001 is passed as the own uid, with an empty package-to-uid map.
         */
        override fun ruleSet() = RuleSetBuilder.build(FirewallConfig(), 10_001, emptyMap())
        override fun onStarted() {}
        override fun onStartFailed() {}
        override fun onStopped(cache: IpDomainCache) {}
    }

    /** Greets with no-auth, sends CONNECT to [addr] (ATYP + address + port) and returns the socket and REP code. */
    private fun connect(port: Int, addr: ByteArray): Pair<Socket, Int> {
        // The 5-second read timeout makes a server that never answers fail the test instead of
        // hanging it.
        val s = Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 5_000 }
        // Greeting: version 5, one method offered, method 0 (no authentication). The server must
        // answer version 5 with method 0 chosen.
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), s.getInputStream().readNBytes(2))
        // Request: version 5, command 1 (CONNECT), reserved 0, then the caller's ATYP, address and
        // port bytes.
        s.getOutputStream().write(byteArrayOf(5, 1, 0) + addr)
        // Exactly 10 bytes are read, the length of a reply with an IPv4 bound address (4 header +
        // 4 address + 2 port). Byte 1 is the REP code.
        return s to s.getInputStream().readNBytes(10)[1].toInt()
    }

    @Test
    fun connectRelaysToAnAllowedLoopbackServerAndRefusesABlocklistedDomain() {
        // Port 0 picks a free ephemeral port, with a backlog of 1. The echo thread serves one
        // connection and copies with a 1-byte buffer, so each byte is echoed at once rather than
        // waiting for a full buffer.
        val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
        // Synchronized because openStream is called from the server's own threads while the test
        // thread reads the list.
        val dialled = Collections.synchronizedList(mutableListOf<String>())
        val transport = object : Transport {
            override val name = "loopback"
            override fun openStream(host: String, port: Int): Socket? {
                dialled += "$host:$port"
                return if (host == "127.0.0.1") Socket(host, port) else null
            }
            override fun openDatagram(): DatagramSocket? = null
        }
        val host = Host()
        val server = LocalSocks5Server(transport, host, IpDomainCache())
        val port = server.start()
        try {
            val p = echo.localPort
            // The port is written big-endian. For example, p = 40000 gives the bytes 0x9C, 0x40.
            val (allowed, rep) = connect(port, byteArrayOf(1, 127, 0, 0, 1, (p shr 8).toByte(), p.toByte()))
            assertEquals(Socks5Protocol.REP_SUCCESS, rep)
            allowed.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(allowed.getInputStream().readNBytes(4)))
            allowed.close()

            val name = "ads.doubleclick.net".toByteArray() // listed via its parent; refused before any dial
            // ATYP 3 is a length-prefixed domain name. The trailing bytes 0, 80 encode port 80.
            val (blocked, rep2) = connect(port, byteArrayOf(3, name.size.toByte()) + name + byteArrayOf(0, 80))
            assertEquals(Socks5Protocol.REP_NOT_ALLOWED, rep2)
            blocked.close()

            // Only the echo address was dialled, which shows the refused domain never reached
            // openStream.
            assertEquals(listOf("127.0.0.1:$p"), dialled.toList())
            // The expected list puts the later, refused request before the earlier, allowed one.
            assertEquals(
                listOf(LogVerdict.BLOCKED_BLOCKLIST to "ads.doubleclick.net", LogVerdict.ALLOWED to "127.0.0.1"),
                host.connections.entries.value.map { it.verdict to it.remote },
            )
        } finally {
            // Stopping in `finally` releases the listener and its port even when an assertion
            // fails.
            server.stop()
            echo.close()
        }
    }

    @Test
    fun udpAssociateReturnsTheReplyToAnOrdinaryDatagram() {
        val loopback = InetAddress.getLoopbackAddress()
        // One-shot UDP echo: it receives one datagram and sends it back reversed to the sender's
        // address.
        val echo = DatagramSocket(0, loopback)
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(1500), 1500).also { echo.receive(it) }
            echo.send(DatagramPacket(p.data.copyOf(p.length).reversedArray(), p.length, p.socketAddress))
        }
        val transport = object : Transport {
            override val name = "loopback"
            override fun openStream(host: String, port: Int): Socket? = null
            // openDatagram hands out a fresh socket for the relay, while openStream always returns
            // null.
            override fun openDatagram() = DatagramSocket()
        }
        val server = LocalSocks5Server(transport, Host(), IpDomainCache())
        val port = server.start()
        try {
            val control = Socket(loopback, port).apply { soTimeout = 5_000 }
            control.getOutputStream().write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), control.getInputStream().readNBytes(2))
            control.getOutputStream().write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            val bound = control.getInputStream().readNBytes(10)
            assertEquals(Socks5Protocol.REP_SUCCESS, bound[1].toInt())

            // Not DNS: a datagram to a loopback echo on its own port; its answer comes back through the relay.
            val p = echo.localPort
            val header = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (p shr 8).toByte(), p.toByte())
            val app = DatagramSocket().apply { soTimeout = 5_000 }
            // The relay port is taken from reply bytes 8–9. Each byte is masked with 0xFF so a
            // byte above 127 does not sign-extend: 0x9C, 0x40 gives 40000.
            val relayPort = ((bound[8].toInt() and 0xFF) shl 8) or (bound[9].toInt() and 0xFF)
            // Length 13 is the 10-byte header plus the 3-byte payload.
            app.send(DatagramPacket(header + byteArrayOf(1, 2, 3), 13, loopback, relayPort))
            val back = DatagramPacket(ByteArray(1500), 1500).also { app.receive(it) }
            // The answer carries the same header, naming the echo as its source, followed by the
            // reversed payload 3, 2, 1.
            assertArrayEquals(header + byteArrayOf(3, 2, 1), back.data.copyOf(back.length))
            app.close()
            control.close()
        } finally {
            server.stop()
            echo.close()
        }
    }
}
