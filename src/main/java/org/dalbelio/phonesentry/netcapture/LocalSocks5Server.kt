package org.dalbelio.phonesentry.netcapture

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.dalbelio.phonesentry.firewall.Decision
import org.dalbelio.phonesentry.firewall.DnsMessage
import org.dalbelio.phonesentry.firewall.FirewallOutcome
import org.dalbelio.phonesentry.firewall.FlowCtx
import org.dalbelio.phonesentry.firewall.IpAddr
import org.dalbelio.phonesentry.firewall.IpDomainCache
import org.dalbelio.phonesentry.firewall.TlsSni

/**
 * LocalSocks5Server — a loopback SOCKS5 gate bound to `127.0.0.1:<port>`.
 *
 * hev hands its TCP connections and UDP associations to this gate.
 *
 *   • TCP / CONNECT  → a per-connection stream relay.
 *   • UDP / UDP-ASSOC→ a per-association datagram relay; DNS (53) is parsed and
 *     either answered with NXDOMAIN or forwarded + answers cached.
 *
 * Every flow is decided by [ForwardingGate.decide] over the host's ruleset,
 * blocklist and network type.
 *
 * Domain resolution: for a domain CONNECT we use the destination as given (or
 * peek the TLS ClientHello SNI on :443); for an IP-literal destination we look up
 * the [IpDomainCache] filled from forwarded DNS answers.
 *
 * Threading: each accepted socket is handled on a daemon worker from a cached pool.
 */
class LocalSocks5Server(
    private val transport: Transport,
    private val host: FirewallRuntimeHost,
    private val ipDomainCache: IpDomainCache,
) {

    @Volatile private var serverSocket: ServerSocket? = null
    private val running = AtomicBoolean(false)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "sentry-socks").apply { isDaemon = true }
    }

    /** The bound loopback port (0 until [start]). */
    @Volatile var boundPort: Int = 0
        private set

    /** Bind an ephemeral loopback port and start accepting. Returns the port, or -1 on failure. */
    fun start(): Int {
        return try {
            val ss = ServerSocket()
            // Must be set before bind to take effect.
            ss.reuseAddress = true
            // Port 0 lets the system pick a free port.
            ss.bind(InetSocketAddress(LOOPBACK, 0))
            serverSocket = ss
            boundPort = ss.localPort
            running.set(true)
            pool.execute { acceptLoop(ss) }
            Log.i(TAG, "local SOCKS5 gate on $LOOPBACK:$boundPort")
            boundPort
        } catch (t: Throwable) {
            Log.e(TAG, "failed to bind local SOCKS5 gate: ${t.message}")
            -1
        }
    }

    /** Stop accepting, tear down in-flight relays. Idempotent. */
    fun stop() {
        running.set(false)
        // running goes false first, so the exception this close raises in accept() is not logged.
        try { serverSocket?.close() } catch (_: Throwable) {}
        serverSocket = null
        try { pool.shutdownNow() } catch (_: Throwable) {}
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            val client = try {
                ss.accept()
            } catch (t: Throwable) {
                // Logged only when accept failed while still running.
                if (running.get()) Log.d(TAG, "accept ended: ${t.message}")
                return
            }
            pool.execute {
                try { handleClient(client) } catch (t: Throwable) {
                    Log.d(TAG, "client error: ${t.message}")
                    closeQuietly(client)
                }
            }
        }
    }

    // ── Per-connection SOCKS5 handshake ──────────────────────────────────────

    private fun handleClient(client: Socket) {
        client.tcpNoDelay = true
        val inS = client.getInputStream()
        val outS = client.getOutputStream()
        val buf = ByteArray(BUF)

        // greeting: VER NMETHODS METHODS… → we reply VER METHOD(0x00)
        val g = readAtLeast(inS, buf, 2) ?: run { closeQuietly(client); return }
        // A negative length marks a malformed greeting.
        val methodsLen = Socks5Protocol.parseGreeting(buf, g)
        if (methodsLen < 0 || !Socks5Protocol.offersNoAuth(buf, methodsLen)) {
            // 255 (0xFF) is the SOCKS5 "no acceptable methods" reply. 0 means no authentication.
            try { outS.write(Socks5Protocol.methodReply(Socks5Protocol.NO_ACCEPTABLE)) } catch (_: Throwable) {}
            closeQuietly(client); return
        }
        outS.write(Socks5Protocol.methodReply(Socks5Protocol.NO_AUTH))
        outS.flush()

        // request: VER CMD RSV ATYP …
        val r = readAtLeast(inS, buf, Socks5Protocol.MIN_REQUEST_PUBLIC) ?: run { closeQuietly(client); return }
        val req = Socks5Protocol.parseRequest(buf, r)
        if (req == null) {
            // Reply 1 is a general SOCKS failure, and 2 below is "not allowed by ruleset".
            try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_GENERAL_FAILURE)) } catch (_: Throwable) {}
            closeQuietly(client); return
        }
        when (req.command) {
            Socks5Protocol.CMD_CONNECT -> handleConnect(client, inS, outS, req.destination)
            // Command 1 is CONNECT and 3 is UDP ASSOCIATE. The address a UDP ASSOCIATE request
            // carries is not used.
            Socks5Protocol.CMD_UDP_ASSOCIATE -> handleUdpAssociate(client, inS, outS)
            else -> {
                try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_GENERAL_FAILURE)) } catch (_: Throwable) {}
                closeQuietly(client)
            }
        }
    }

    // ── TCP: gate → dial → stream relay ──────────────────────────────────────

    private fun handleConnect(
        client: Socket,
        inS: InputStream,
        outS: OutputStream,
        dst: Socks5Protocol.Destination,
    ) {
        // One timestamp serves the cache lookup and both gate stages.
        val now = System.currentTimeMillis()
        val ip = ForwardingGate.ipFromDestination(dst)
        val domain = domainFor(dst, ip, now)

        // Stage 1 (cheap): by port + IP / cached / as-given domain.
        val v1 = gate(ForwardingGate.PROTO_TCP, ip, dst.port, domain, now)
        if (v1.decision != Decision.ALLOW) {
            log(dst, domain, v1.matchedBlocklist)
            try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_NOT_ALLOWED)) } catch (_: Throwable) {}
            closeQuietly(client); return
        }

        // SOCKS5 success, then (for 443) peek the TLS ClientHello to recover SNI,
        // and if that domain is denied, abort.
        try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_SUCCESS)) } catch (_: Throwable) { closeQuietly(client); return }
        // The success reply has to go first, because a SOCKS5 client sends no payload (and so no
        // ClientHello) until it gets one.
        outS.flush()

        val peek = ByteArray(BUF)
        var peekLen = 0
        var phaseTwoDomain: String? = domain
        if (dst.port == HTTPS_PORT) {
            try {
                client.soTimeout = SNI_PEEK_TIMEOUT_MS
                // One read only, bounded by SNI_PEEK_TIMEOUT_MS. A ClientHello split across
                // segments yields a partial peek, and a timeout leaves peekLen at 0. Either way
                // the relay still gets every byte.
                peekLen = inS.read(peek).coerceAtLeast(0)
            } catch (_: Throwable) {}
            // Restore blocking reads so the relay below is never cut off by the peek timeout.
            try { client.soTimeout = 0 } catch (_: Throwable) {}
            if (peekLen > 0) {
                // With no SNI, or on a parse error, stage two falls back to the stage-one domain.
                phaseTwoDomain = runCatching { TlsSni.parse(peek, 0, peekLen) }.getOrNull() ?: domain
            }
            // A name equal to the stage-one domain was already allowed, so only a different SNI is
            // gated again.
            if (phaseTwoDomain != null && phaseTwoDomain != domain) {
                val v2 = gate(ForwardingGate.PROTO_TCP, ip, dst.port, phaseTwoDomain, now)
                if (v2.decision != Decision.ALLOW) {
                    log(dst, phaseTwoDomain, v2.matchedBlocklist)
                    // The success reply is already sent, so a denial can only close the socket.
                    closeQuietly(client); return
                }
            }
        }

        // Dial upstream.
        val upstream = transport.openStream(dst.host, dst.port)
        if (upstream == null) {
            Log.d(TAG, "upstream connect failed: ${dst.host}:${dst.port}")
            closeQuietly(client)
            return
        }

        log(dst, phaseTwoDomain, false, allowed = true)
        // Forward the peeked handshake bytes, then bidirectionally pump.
        try {
            // The peeked bytes were taken from the client stream, so they must reach upstream
            // before pumping, or the TLS handshake loses its start.
            if (peekLen > 0) { upstream.getOutputStream().write(peek, 0, peekLen); upstream.getOutputStream().flush() }
            pump(client, upstream)
        } catch (t: Throwable) {
            Log.d(TAG, "relay ended: ${t.message}")
            closeQuietly(upstream); closeQuietly(client)
        }
    }

    /** Full-duplex byte relay until either side closes; then tear down both. */
    private fun pump(a: Socket, b: Socket) {
        val t = Thread(
            {
                copy(a.getInputStream(), b.getOutputStream(), a, b)
            },
            "sentry-relay-ab",
        ).apply { isDaemon = true; start() }
        copy(b.getInputStream(), a.getOutputStream(), a, b)
        // Bounded wait. The other copy normally ends quickly because this copy closed both
        // sockets.
        try { t.join(RELAY_JOIN_MS) } catch (_: Throwable) {}
    }

    private fun copy(src: InputStream, dstOut: OutputStream, a: Socket, b: Socket) {
        val b2 = ByteArray(BUF)
        try {
            var n = src.read(b2)
            while (n >= 0) {
                if (n > 0) { dstOut.write(b2, 0, n); dstOut.flush() }
                n = src.read(b2)
            }
        } catch (_: Throwable) {
            // peer closed — fall through to teardown
        }
        // Closing both sockets ends the blocked read in the opposite direction, so either side
        // closing stops both copies.
        closeQuietly(a); closeQuietly(b)
    }

    // ── UDP associate: relay + DNS parse + gate ──────────────────────────────

    private fun handleUdpAssociate(client: Socket, inS: InputStream, outS: OutputStream) {
        // The relay socket hev's datagrams arrive on (loopback, ephemeral).
        val relay = try {
            DatagramSocket(InetSocketAddress(LOOPBACK, 0))
        } catch (t: Throwable) {
            try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_GENERAL_FAILURE)) } catch (_: Throwable) {}
            closeQuietly(client); return
        }
        val egress = transport.openDatagram()
        if (egress == null) {
            try { relay.close() } catch (_: Throwable) {}
            try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_GENERAL_FAILURE)) } catch (_: Throwable) {}
            closeQuietly(client); return
        }
        try { egress.soTimeout = UDP_TIMEOUT_MS } catch (_: Throwable) {}

        // Tell hev where to send datagrams (we bind the relay on loopback).
        try { outS.write(Socks5Protocol.reply(Socks5Protocol.REP_SUCCESS, LOOPBACK, relay.localPort)); outS.flush() } catch (_: Throwable) {
            try { relay.close() } catch (_: Throwable) {}
            try { egress.close() } catch (_: Throwable) {}
            closeQuietly(client); return
        }

        // Watch the control TCP: when the association closes, release both ends.
        pool.execute {
            // Control connection EOF ends the association. Closing relay makes receive() throw,
            // which breaks the loop below.
            try { while (inS.read() >= 0) { /* drain */ } } catch (_: Throwable) {}
            try { relay.close() } catch (_: Throwable) {}
            try { egress.close() } catch (_: Throwable) {}
        }

        val rb = ByteArray(UDP_BUF)
        while (running.get() && !client.isClosed) {
            val dp = DatagramPacket(rb, rb.size)
            try {
                relay.receive(dp)
            } catch (_: Throwable) {
                break
            }
            // Errors are per datagram, so one bad packet does not end the association.
            try { relayOneUdp(relay, egress, dp) } catch (_: Throwable) {}
        }
        try { relay.close() } catch (_: Throwable) {}
        try { egress.close() } catch (_: Throwable) {}
        closeQuietly(client)
    }

    /** One inbound datagram: parse, gate (DNS parsed), forward / refuse. */
    private fun relayOneUdp(relay: DatagramSocket, egress: DatagramSocket, dp: DatagramPacket) {
        val hevSource = dp.socketAddress
        val u = Socks5Protocol.parseUdp(dp.data, dp.length) ?: return
        val dst = u.destination
        val now = System.currentTimeMillis()
        val isDns = dst.port == DNS_PORT
        // A standalone copy, because rb is refilled by the next receive.
        val payload = dp.data.copyOfRange(u.payloadOffset, u.payloadOffset + u.payloadLength)
        val ip = ForwardingGate.ipFromDestination(dst)

        // DNS is PARSED (domain = qname); other UDP resolves a domain-literal dst
        // directly or an IP-literal dst via the cache.
        val qname: String? = if (isDns) runCatching { DnsMessage.parseQuery(payload, 0, payload.size)?.name }.getOrNull()
        else domainFor(dst, ip, now)

        val v = gate(ForwardingGate.PROTO_UDP, ip, dst.port, qname, now)
        if (v.decision != Decision.ALLOW) {
            log(dst, qname, v.matchedBlocklist, proto = ForwardingGate.PROTO_UDP)
            if (isDns) {
                // Answer NXDOMAIN for a denied/blocked name.
                runCatching { DnsMessage.buildNxDomain(payload, 0, payload.size) }.getOrNull()?.let { refusal ->
                    sendBackToHev(relay, hevSource, dst, refusal)
                }
            }
            return
        }

        // Forward to the real destination via the egress socket.
        val udpDst = try { InetAddress.getByName(dst.host) } catch (_: Throwable) { null } ?: return
        try { egress.send(DatagramPacket(payload, payload.size, udpDst, dst.port)) } catch (_: Throwable) {}
        log(dst, qname, false, allowed = true, proto = ForwardingGate.PROTO_UDP)

        // Every forwarded datagram's reply goes back to hev; a DNS reply's answers are cached first.
        val rb = ByteArray(UDP_BUF)
        val rp = DatagramPacket(rb, rb.size)
        // Blocks for up to UDP_TIMEOUT_MS. Datagrams on this association are handled one at a
        // time meanwhile.
        try { egress.receive(rp) } catch (_: Throwable) { return }
        val reply = rb.copyOfRange(0, rp.length)
        // Only forwarded DNS replies fill the cache that domainFor uses for IP-literal
        // destinations.
        if (isDns) try { ipDomainCache.putAll(DnsMessage.extractAnswers(reply), now) } catch (_: Throwable) {}
        sendBackToHev(relay, hevSource, dst, reply)
    }

    private fun sendBackToHev(
        relay: DatagramSocket,
        hevSource: SocketAddress,
        dst: Socks5Protocol.Destination,
        payload: ByteArray,
    ) {
        // The reply carries the original destination so hev matches it to the address it queried.
        val out = Socks5Protocol.buildUdpReply(dst, payload, payload.size)
        try { relay.send(DatagramPacket(out, out.size, hevSource)) } catch (_: Throwable) {}
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun gate(proto: Int, dstIp: IpAddr?, dstPort: Int, domain: String?, now: Long): FirewallOutcome =
        ForwardingGate.decide(
            host.ruleSet(),
            host.blocklist(),
            ForwardingGate.FlowKey.of(proto, dstPort) {
                this.dstIp = dstIp
                this.domain = domain
            },
            host.isCellular(),
            now,
        )

    /** Recover the destination name: domain CONNECT as-given; IP-literal via cache; null if neither. */
    private fun domainFor(
        dst: Socks5Protocol.Destination,
        dstIp: IpAddr?,
        now: Long,
    ): String? = when {
        // A domain given in the request wins over any cached name.
        dst.kind == Socks5Protocol.AddrKind.DOMAIN -> dst.host
        dstIp != null -> ipDomainCache.lookup(dstIp, now)
        else -> null
    }

    private fun log(dst: Socks5Protocol.Destination, domain: String?, blocklist: Boolean, allowed: Boolean = false, proto: Int = ForwardingGate.PROTO_TCP) {
        // Precedence: allowed, then blocklist, then rule.
        val verdict = if (allowed) LogVerdict.ALLOWED
        else if (blocklist) LogVerdict.BLOCKED_BLOCKLIST else LogVerdict.BLOCKED_RULE
        try {
            host.log().record(
                System.currentTimeMillis(),
                FlowCtx.UID_UNKNOWN, null, proto,
                domain, dst.host, dst.port,
                verdict,
            )
        } catch (_: Throwable) {}
    }

    /**
     * Reads until at least min bytes are in buf or buf is full, and may read past min. For min 5,
     * reads of 3 then 4 return 7. EOF after some bytes returns that short count. EOF or an error
     * with nothing read returns null.
     */
    private fun readAtLeast(inS: InputStream, buf: ByteArray, min: Int): Int? {
        var got = 0
        while (got < min) {
            val n = try { inS.read(buf, got, buf.size - got) } catch (_: Throwable) { -1 }
            if (n < 0) return if (got > 0) got else null
            got += n
            // A full buffer stops reading even if min is not met.
            if (got >= buf.size) break
        }
        return got
    }

    private fun closeQuietly(s: Socket) { try { s.close() } catch (_: Throwable) {} }

    private companion object {
        const val TAG = "SentrySocks"
        const val BUF = 32 * 1024
        /**
         * Covers the largest length a UDP header can carry.
         */
        const val UDP_BUF = 65535
        const val DNS_PORT = 53
        const val HTTPS_PORT = 443
        const val SNI_PEEK_TIMEOUT_MS = 800
        const val RELAY_JOIN_MS = 1_000L
        const val UDP_TIMEOUT_MS = 4_000
        const val LOOPBACK = "127.0.0.1"
    }
}
