package org.dalbelio.phonesentry.netcapture

import android.net.VpnService
import android.util.Log
import com.trilead.ssh2.Connection
import com.trilead.ssh2.LocalStreamForwarder
import com.trilead.ssh2.ProxyData
import com.trilead.ssh2.ServerHostKeyVerifier
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

/**
 * SSH-tunnel [Transport]: establishes the SSH connection, forwards streams and
 * DNS queries through it, and applies the kill switch via [KillSwitch].
 *
 *  - [openStream] returns a socket backed by a `direct-tcpip` channel to the
 *    requested destination ([SshSocket]).
 *  - [openDatagram] carries DNS as DNS-over-TCP (2-byte length prefix) through
 *    a `direct-tcpip` channel to the original destination (`dnsHost:53`), see
 *    [SshDnsDatagramSocket].
 *  - Host-key verification pins via [SshHostKey]; a mismatch refuses the
 *    connection and is reported through [Options.onHostKeyMismatch].
 *
 * Lifecycle: [start] connects and authenticates; it never reconnects by
 * itself — callers call [start] again when [isTunnelUp] reports the tunnel as
 * down. [close] tears the connection down.
 */
internal class SshTransport(
    private val vpn: VpnService,
    private val options: Options,
) : Transport {

    /**
     * Everything [SshTransport] needs beyond [vpn], built via [Builder].
     */
    class Options private constructor(
        val config: SshConfig,
        val killSwitch: Boolean,
        /** The target for [openStream]/[openDatagram] when the kill switch allows direct egress. */
        val fallback: Transport,
        /** Called with the presented fingerprint when a key is trusted on first use. */
        val onHostKeyPinned: (fingerprint: String) -> Unit,
        /** Called when the presented key doesn't match the pin; the connection is refused. */
        val onHostKeyMismatch: (pinned: String?, presented: String) -> Unit,
        /** A human-readable label for this transport (defaults to "SSH"), reported as [name]. */
        val displayName: String,
    ) {
        class Builder(
            private val config: SshConfig,
            private val fallback: Transport,
        ) {
            /**
             * The kill switch is on unless the builder turns it off.
             */
            private var killSwitch: Boolean = true
            private var onHostKeyPinned: (String) -> Unit = {}
            private var onHostKeyMismatch: (String?, String) -> Unit = { _, _ -> }
            private var displayName: String = "SSH"
            fun killSwitch(enabled: Boolean): Builder = apply { killSwitch = enabled }
            fun onHostKeyPinned(cb: (String) -> Unit): Builder = apply { onHostKeyPinned = cb }
            fun onHostKeyMismatch(cb: (String?, String) -> Unit): Builder =
                apply { onHostKeyMismatch = cb }
            fun displayName(name: String): Builder = apply { displayName = name }
            fun build(): Options = Options(
                config, killSwitch, fallback, onHostKeyPinned, onHostKeyMismatch, displayName,
            )
        }
    }

    override val name: String = options.displayName

    /** Assigned by [start] after successful authentication, cleared by [close];
     *  read by [openStream]/[openDatagram]/[observedExitIp]. */
    @Volatile private var connection: Connection? = null

    /**
     * True only after [start] succeeded (i.e. after authentication); cleared
     * by [close].
     */
    @Volatile private var authenticated: Boolean = false

    /** Set when the server presented a host key that doesn't match the pin. */
    @Volatile private var hostKeyMismatch: Boolean = false

    /**
     * Up ⇔ a [connection] exists, [start] authenticated it, no host-key
     * mismatch was seen, and the connection reports authentication complete.
     * An error while asking the connection counts as down.
     */
    fun isTunnelUp(): Boolean {
        val c = connection ?: return false
        if (!authenticated) return false
        if (hostKeyMismatch) return false
        // Any error from the library counts as down.
        return try {
            c.isAuthenticationComplete()
        } catch (e: Throwable) {
            // Error state → fail closed.
            false
        }
    }

    /** True after the server's host key didn't match the pinned one. */
    fun hadHostKeyMismatch(): Boolean = hostKeyMismatch

    /** The configured SSH server host (the tunnel's remote peer). */
    fun serverHost(): String = options.config.host

    /**
     * Connects (through a VPN-protected socket; see [SshProtectedProxyData])
     * and authenticates the SSH link only — per-destination channels are
     * opened in [openStream]. Returns true only after a successful
     * authentication.
     *
     * Never throws: any [Throwable] during connect or authentication is logged
     * and reported as false.
     */
    fun start(): Boolean {
        if (isTunnelUp()) return true
        val cfg = options.config
        if (!cfg.isValid()) {
            Log.w(TAG, "invalid SSH config; not connecting")
            return false
        }
        // Reset per attempt; otherwise one past mismatch would keep isTunnelUp() false for every
        // later connection.
        hostKeyMismatch = false
        val c = Connection(cfg.host, cfg.port)
        return try {
            c.setProxyData(SshProtectedProxyData(vpn))
            // Bounded connect + KEX so an unreachable host can't stall start()
            // for the OS TCP timeout.
            c.connect(
                PinningHostKeyVerifier(cfg.pinnedHostKeyFingerprint, options.onHostKeyPinned) { p, pr ->
                    hostKeyMismatch = true
                    options.onHostKeyMismatch(p, pr)
                },
                CONNECT_TIMEOUT_MS,
                KEX_TIMEOUT_MS,
            )
            if (!authenticate(c, cfg)) {
                Log.w(TAG, "SSH authentication failed")
                // c was never stored in connection, so it has to be closed here.
                try { c.close() } catch (e: Throwable) {}
                false
            } else {
                // The connection is published before the flag; isTunnelUp() needs both, so it
                // never reports up on a half-set state.
                connection = c
                authenticated = true
                Log.i(TAG, "SSH tunnel connected")
                true
            }
        } catch (e: Throwable) {
            Log.w(
                TAG,
                "SSH connect failed: ${e.javaClass.simpleName}" +
                    (if (hostKeyMismatch) " (host-key mismatch)" else ""),
            )
            // Clears the flag and drops any connection left from an earlier start; c from this
            // attempt is not stored there, so it is closed on its own.
            try { c.close() } catch (e: Throwable) {}
            close()
            false
        }
    }

    private fun authenticate(c: Connection, cfg: SshConfig): Boolean = when (cfg.authMethod) {
        SshAuthMethod.PASSWORD -> c.authenticateWithPassword(cfg.username, cfg.password ?: "")
        SshAuthMethod.PRIVATE_KEY -> {
            // Without a PEM, authentication fails and start() closes the already-connected link.
            val pem = cfg.privateKeyPem ?: return false
            c.authenticateWithPublicKey(
                cfg.username,
                pem.toCharArray(),
                cfg.keyPassphrase,
            )
        }
    }

    /**
     * The public IP the tunnel exits from, asked of [EXIT_PROBE_HOST] over a
     * `direct-tcpip` channel with a plain HTTP/1.0 request. `null` when the
     * tunnel is down, the probe failed, or the response body didn't look like
     * an IP address.
     */
    fun observedExitIp(): String? {
        val c = connection ?: return null
        // c is taken first so the probe uses the same connection that was just checked.
        if (!isTunnelUp()) return null
        return try {
            val fwd = c.createLocalStreamForwarder(EXIT_PROBE_HOST, 80)
            try {
                val out = fwd.outputStream
                out.write("GET / HTTP/1.0\r\nHost: $EXIT_PROBE_HOST\r\nConnection: close\r\n\r\n"
                    .toByteArray(Charsets.US_ASCII))
                out.flush()
                val body = readAllAscii(fwd.inputStream, EXIT_PROBE_MAX)
                // Everything after the HTTP headers, trimmed, is the apparent IP.
                val line = body.substringAfter("\r\n\r\n", "").trim()
                // 45 characters is the longest textual IPv6 form.
                if (line.isEmpty() || line.length > 45) return null
                // Accept only characters of an IPv4 dotted-quad or an IPv6 literal.
                val looksIp = line.all { it.isDigit() || it == '.' ||
                    it == ':' || it in 'a'..'f' || it in 'A'..'F' }
                if (!looksIp) return null
                line
            } finally {
                try { fwd.close() } catch (e: Throwable) {}
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun close() {
        // Clear the auth verdict first, then drop the connection.
        authenticated = false
        try { connection?.close() } catch (e: Throwable) {}
        connection = null
    }

    override fun openStream(host: String, port: Int): Socket? =
        when (KillSwitch.decide(EgressType.SSH, isTunnelUp(), options.killSwitch)) {
            EgressAction.TUNNEL -> {
                // Read once, since close() may null the field between the kill-switch check and
                // its use.
                val c = connection
                val fwd = c?.let {
                    try { it.createLocalStreamForwarder(host, port) } catch (e: Throwable) {
                        Log.d(TAG, "ssh direct-tcpip failed: ${e.javaClass.simpleName}")
                        null
                    }
                }
                // TUNNEL can still yield null when the connection was cleared or the channel could
                // not be opened.
                fwd?.let { SshSocket(it) }
            }
            EgressAction.DROP -> null
            EgressAction.DIRECT -> options.fallback.openStream(host, port)
        }

    override fun openDatagram(): DatagramSocket? =
        when (KillSwitch.decide(EgressType.SSH, isTunnelUp(), options.killSwitch)) {
            // Tunnel up: DNS-over-TCP through the SSH connection.
            EgressAction.TUNNEL -> connection?.let { SshDnsDatagramSocket(it) }
            // Kill switch on + tunnel down: refuse, never leak.
            EgressAction.DROP -> null
            // Kill switch allows direct egress: use the fallback transport.
            EgressAction.DIRECT -> options.fallback.openDatagram()
        }

    private companion object {
        const val TAG = "SentrySshTransport"

        // Bound the connect (TCP) and the key-exchange phases.
        const val CONNECT_TIMEOUT_MS = 10_000
        const val KEX_TIMEOUT_MS = 10_000

        const val EXIT_PROBE_HOST = "api.ipify.org"
        // Cap on the probe response so an endpoint can't stream unbounded data
        // into memory.
        const val EXIT_PROBE_MAX = 8192

        /** Drains [inS] until EOF/error or [cap] characters, decoding as ASCII. */
        fun readAllAscii(inS: java.io.InputStream, cap: Int): String {
            val sb = StringBuilder()
            val buf = ByteArray(4096)
            // The cap is checked before each read, so the result can overshoot by up to one
            // buffer, e.g. 8191 chars plus a 4096-byte read gives 12287.
            while (sb.length < cap) {
                // A read error ends the loop like EOF, keeping whatever was already read.
                val n = try { inS.read(buf) } catch (e: Throwable) { -1 }
                if (n < 0) break
                if (n > 0) sb.append(String(buf, 0, n, Charsets.US_ASCII))
            }
            return sb.toString()
        }
    }

    /** Host-key pinning: the [SshHostKey] decision either trusts the key on
     *  first use (reported via [onPinned]), accepts a match, or reports a
     *  mismatch via [onMismatch] and returns false, which makes the library
     *  refuse this host. */
    private class PinningHostKeyVerifier(
        private val pinned: String?,
        private val onPinned: (String) -> Unit,
        private val onMismatch: (pinned: String?, presented: String) -> Unit,
    ) : ServerHostKeyVerifier {
        @Throws(Exception::class)
        override fun verifyServerHostKey(
            hostname: String,
            port: Int,
            serverHostKeyAlgorithm: String,
            serverHostKey: ByteArray,
        ): Boolean {
            val presented = SshHostKey.fingerprintSha256(serverHostKey)
            return when (SshHostKey.decide(pinned, presented)) {
                SshHostKey.Decision.TRUST_FIRST_USE -> {
                    // Runs during connect(), before authentication, so the key is reported even if
                    // authentication then fails.
                    onPinned(presented)
                    true
                }
                SshHostKey.Decision.MATCH -> true
                SshHostKey.Decision.MISMATCH -> {
                    onMismatch(pinned, presented)
                    // Returning false makes connect() throw, which start() catches and logs with
                    // the mismatch flag set.
                    false
                }
            }
        }
    }

    /**
     * A [DatagramSocket] that carries DNS queries over the SSH connection.
     * [send] takes the datagram payload, frames it as DNS-over-TCP (2-byte
     * length prefix) and sends it over a fresh `direct-tcpip` channel to the
     * query's original destination (`dnsHost:53`); the response is kept for
     * the next [receive]. Each [send] opens, uses and closes its own channel.
     */
    private class SshDnsDatagramSocket(
        private val connection: Connection,
    ) : DatagramSocket(null as SocketAddress?) {
        private companion object {
            const val DNS_PORT = 53
            const val MAX_DNS_MSG = 65535 // length field is u16
            // Timeout reported when the caller never set one or asked for 0.
            const val DEFAULT_DNS_TIMEOUT_MS = 4000
            // Closes the channel of a send whose answer is overdue.
            val WATCHDOG: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "sentry-ssh-dns-timeout").apply { isDaemon = true }
            }
        }

        @Volatile private var pending: ByteArray? = null
        @Volatile private var timeoutMs: Int = DEFAULT_DNS_TIMEOUT_MS

        override fun setSoTimeout(timeout: Int) {
            // 0 ("block forever") maps to the finite default.
            timeoutMs = if (timeout <= 0) DEFAULT_DNS_TIMEOUT_MS else timeout
        }

        override fun getSoTimeout(): Int = timeoutMs

        override fun send(p: DatagramPacket) {
            // Cleared first so a skipped or failed send can never let receive() return the
            // previous query's response.
            pending = null
            // Only port-53 traffic has a path over the SSH channel; anything
            // else is not sent.
            if (p.port != DNS_PORT) return
            // An unresolved destination sends nothing and leaves no pending response.
            val dnsHost = p.address?.hostAddress ?: return
            // Only the packet's own slice from offset is framed, not the whole backing array.
            val dnsPayload = p.data.copyOfRange(p.offset, p.offset + p.length)
            val fwd = connection.createLocalStreamForwarder(dnsHost, DNS_PORT)
            // The channel's reads have no timeout of their own: closing the channel once timeoutMs
            // has passed ends a read that a silent server would block for ever.
            val timeout = WATCHDOG.schedule({ runCatching { fwd.close() } }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            try {
                val out = fwd.outputStream
                // Two-byte big-endian prefix; write(Int) keeps only the low 8 bits, so a 300-byte
                // payload is sent as 0x01 then 0x2C.
                out.write((dnsPayload.size ushr 8) and 0xFF)
                out.write(dnsPayload.size and 0xFF)
                out.write(dnsPayload)
                out.flush()
                pending = readTcpDnsResponse(fwd.inputStream)
            } finally {
                timeout.cancel(false)
                try { fwd.close() } catch (e: Throwable) {}
            }
        }

        override fun receive(p: DatagramPacket) {
            // Each send() feeds at most one receive(); a second receive() or one after a failed
            // send() throws.
            val resp = pending ?: throw SocketException("no DNS response")
            pending = null
            // A caller buffer smaller than the response truncates it, and length reports only the
            // copied bytes.
            val copy = minOf(resp.size, p.data.size)
            System.arraycopy(resp, 0, p.data, 0, copy)
            p.length = copy
        }

        override fun close() {
            // The pending response and the system socket the base constructor opened are dropped;
            // the shared SSH connection belongs to the transport and stays open.
            pending = null
            super.close()
        }

        private fun readTcpDnsResponse(inS: java.io.InputStream): ByteArray? {
            val hi = inS.read()
            val lo = inS.read()
            if (hi < 0 || lo < 0) return null
            // Big-endian u16 length, e.g. hi=0x01, lo=0x2C gives 300; a zero length is rejected as
            // no response.
            val len = (hi shl 8) or lo
            if (len <= 0 || len > MAX_DNS_MSG) return null
            val resp = ByteArray(len)
            var off = 0
            while (off < len) {
                val n = inS.read(resp, off, len - off)
                if (n < 0) break
                off += n
            }
            // A stream that ends before len bytes yields null, so the next receive() throws
            // instead of returning a partial message.
            return if (off == len) resp else null
        }
    }

    /**
     * Opens the outer SSH socket and excludes it from the VPN via
     * [VpnService.protect], so the tunnel doesn't route through itself.
     */
    private class SshProtectedProxyData(
        private val vpn: VpnService,
    ) : ProxyData {
        override fun openConnection(host: String, port: Int, connectTimeout: Int): Socket {
            val socket = Socket()
            // Binding first gives the socket a descriptor for protect() to exclude, and protect()
            // runs before connect() so the SSH handshake itself bypasses the VPN.
            socket.bind(InetSocketAddress(0))
            if (vpn.protect(socket)) {
                socket.connect(InetSocketAddress(host, port), connectTimeout)
                return socket
            }
            try { socket.close() } catch (e: Throwable) {}
            throw SocketException("VpnService.protect() failed for the outer SSH socket")
        }
    }

    /**
     * Presents a [LocalStreamForwarder]'s streams as a [Socket]; closing the
     * socket closes the forwarder.
     */
    private class SshSocket(
        private val fwd: LocalStreamForwarder,
    ) : Socket() {
        private val closed = AtomicBoolean(false)
        private val fwdIn = fwd.inputStream
        private val fwdOut = fwd.outputStream

        override fun getInputStream(): java.io.InputStream = fwdIn
        override fun getOutputStream(): java.io.OutputStream = fwdOut
        /**
         * Reports connected from construction until close(), since the channel is already open.
         */
        override fun isConnected(): Boolean = !closed.get()
        override fun isClosed(): Boolean = closed.get()
        override fun close() {
            // compareAndSet makes close() idempotent across threads, so the forwarder is closed
            // exactly once.
            if (closed.compareAndSet(false, true)) {
                try { fwd.close() } catch (e: Throwable) {}
            }
        }
    }
}
