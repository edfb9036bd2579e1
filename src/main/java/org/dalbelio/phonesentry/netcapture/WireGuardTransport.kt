package org.dalbelio.phonesentry.netcapture

import android.net.VpnService
import android.util.Log

import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import org.dalbelio.phonesentry.wg.wgbind.Conn
import org.dalbelio.phonesentry.wg.wgbind.Protector
import org.dalbelio.phonesentry.wg.wgbind.Tunnel
import org.dalbelio.phonesentry.wg.wgbind.Wgbind

/**
 * Userspace WireGuard transport over an embedded [Tunnel].
 *
 * The tunnel opens its own device sockets, so this class implements [Protector] (calling
 * [VpnService.protect] on them) and bridges [Conn] reads/writes to ordinary java [Socket]s and
 * [DatagramSocket]s. When the tunnel is down, [openStream] and [openDatagram] follow the
 * kill-switch decision: use [fallback] or drop.
 */
class WireGuardTransport(
    private val vpn: VpnService,
    private val config: WireGuardConfig,
    private val killSwitch: Boolean,
    private val fallback: Transport,
    displayName: String = "WireGuard",
) : Transport, Protector {

    override val name: String = displayName

    @Volatile private var tunnel: Tunnel? = null

    /** True while an active tunnel instance is up. */
    val isTunnelUp: Boolean
        get() = tunnel != null

    /** Brings the tunnel up. Returns false (and logs) on an invalid or unstartable config. */
    fun start(): Boolean {
        // Calling this again while up keeps the existing tunnel.
        if (tunnel != null) return true
        val uapi = config.toUapiConfig() ?: run {
            Log.w(TAG, "invalid WireGuard config; not starting tunnel")
            return false
        }
        return runCatching {
            // The tunnel is only set once newTunnel returns, so a throw leaves isTunnelUp false.
            tunnel = Wgbind.newTunnel(
                this, uapi, config.localAddressesCsv(), config.dnsCsv(), MTU.toLong()
            )
            Log.i(TAG, "WireGuard tunnel started")
            true
        }.getOrElse { e ->
            // Covers real start errors as well as linkage errors from the embedded library.
            Log.e(TAG, "WireGuard tunnel failed to start: ${e.message}")
            tunnel = null
            false
        }
    }

    /**
     * True when the UAPI `ipc_get` output reports a positive `last_handshake_time_sec`, i.e. a
     * handshake with the peer has completed. Returns false when there is no tunnel, the query
     * fails, or no handshake time is reported.
     */
    fun handshakeOk(): Boolean {
        val t = tunnel ?: return false
        val uapi = runCatching { t.ipcGet() }.getOrNull() ?: return false
        // Only the first matching line counts; a value of 0 means no handshake yet.
        val sec = uapi.lineSequence()
            .firstOrNull { it.startsWith("last_handshake_time_sec=") }
            ?.substringAfter('=')
            ?.trim()
            ?.toLongOrNull()
            ?: return false
        return sec > 0
    }

    /** Host of the configured peer endpoint. */
    fun endpointHost(): String = config.endpointHost

    /**
     * The exit IP as seen by an IP-echo service: GET [EXIT_PROBE_HOST] *through the tunnel* and
     * return the response body. Null when the tunnel is down, the probe fails, or the answer does
     * not look like an address. Blocking — call off the main thread.
     */
    fun observedExitIp(): String? {
        val t = tunnel ?: return null
        return runCatching {
            val conn = t.dialTCP(EXIT_PROBE_HOST, 80, STREAM_CONNECT_TIMEOUT_MS.toLong())
            try {
                conn.setReadTimeout(STREAM_CONNECT_TIMEOUT_MS.toLong())
                val req =
                    "GET / HTTP/1.0\r\nHost: $EXIT_PROBE_HOST\r\nConnection: close\r\n\r\n"
                conn.write(req.toByteArray(Charsets.US_ASCII))
                val sb = StringBuilder()
                while (sb.length < 8192) {
                    // A failed or timed-out read ends the loop, so whatever arrived so far is
                    // still parsed. Reading stops once 8192 chars are buffered.
                    val chunk = runCatching { conn.read(4096) }.getOrNull() ?: break
                    if (chunk.isEmpty()) break
                    sb.append(String(chunk, Charsets.US_ASCII))
                }
                // Without the blank line after the headers the body is empty, and the check below
                // returns null.
                val body = sb.toString().substringAfter("\r\n\r\n", "").trim()
                // Return whatever token the service gave (IPv4 or IPv6); we only sanity-check that
                // it looks like an address, not that it parses as one.
                body.takeIf { token ->
                    token.isNotEmpty() &&
                        token.length <= 45 &&
                        token.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }
                }
            } finally {
                runCatching { conn.close() }
            }
        }.getOrNull()
    }

    fun close() {
        runCatching { tunnel?.close() }
        // The field is cleared even if close throws, so later calls see the tunnel as down and
        // follow the kill-switch decision.
        tunnel = null
    }

    /** [Protector]: keep the tunnel's own sockets off the VPN. */
    override fun protect(fd: Long): Boolean {
        // The fd is narrowed to Int for VpnService.protect, and an exception counts as failure.
        val ok = runCatching { vpn.protect(fd.toInt()) }.getOrDefault(false)
        if (!ok) Log.w(TAG, "protect() failed for wg fd=$fd")
        return ok
    }

    override fun openStream(host: String, port: Int): Socket? {
        return when (KillSwitch.decide(EgressType.WIREGUARD, isTunnelUp, killSwitch)) {
            EgressAction.TUNNEL -> {
                // The tunnel is read again because close() may clear it after decide() saw it up;
                // that case returns null and does not fall back.
                val t = tunnel ?: return null
                val conn = runCatching {
                    t.dialTCP(host, port.toLong(), STREAM_CONNECT_TIMEOUT_MS.toLong())
                }.onFailure { Log.d(TAG, "wg dialTCP failed: ${it.javaClass.simpleName}") }
                    .getOrNull()
                    ?: return null
                WgSocket(conn)
            }
            EgressAction.DROP -> null
            EgressAction.DIRECT -> fallback.openStream(host, port)
        }
    }

    /** An unbound [DatagramSocket]; the tunnel dial happens on each send. */
    override fun openDatagram(): DatagramSocket? {
        return when (KillSwitch.decide(EgressType.WIREGUARD, isTunnelUp, killSwitch)) {
            EgressAction.TUNNEL -> {
                val t = tunnel ?: return null
                WgDatagramSocket(t)
            }
            EgressAction.DROP -> null
            EgressAction.DIRECT -> fallback.openDatagram()
        }
    }

    /** Bridges a [Conn] to a [Socket]. */
    private class WgSocket(private val conn: Conn) : Socket() {
        private val closed = AtomicBoolean(false)

        private val input = object : InputStream() {
            private var buf: ByteArray = EMPTY
            private var pos = 0
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                // A chunk from conn.read can hold up to len bytes, so leftovers stay in buf and
                // are handed out before the next read. A failed read and an empty chunk both end
                // the stream as EOF.
                if (pos >= buf.size) {
                    val chunk = runCatching { conn.read(len.toLong()) }.getOrNull()
                        ?: return -1
                    if (chunk.isEmpty()) return -1
                    buf = chunk
                    pos = 0
                }
                val n = minOf(len, buf.size - pos)
                System.arraycopy(buf, pos, b, off, n)
                pos += n
                return n
            }
        }

        private val output = object : OutputStream() {
            override fun write(b: Int) {
                write(byteArrayOf(b.toByte()), 0, 1)
            }
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (len == 0) return
                // The whole array is passed as is; only a partial slice is copied, so conn.write
                // gets exactly len bytes.
                conn.write(if (off == 0 && len == b.size) b else b.copyOfRange(off, off + len))
            }
        }

        override fun getInputStream(): InputStream = input
        override fun getOutputStream(): OutputStream = output
        override fun isConnected(): Boolean = !closed.get()
        override fun isClosed(): Boolean = closed.get()
        override fun close() {
            // compareAndSet makes sure conn.close runs at most once, even with concurrent closes.
            if (closed.compareAndSet(false, true)) runCatching { conn.close() }
        }

        companion object {
            private val EMPTY = ByteArray(0)
        }
    }

    /** UDP-over-WireGuard socket — each sent datagram dials a new UDP conn, replacing the last. */
    private class WgDatagramSocket(private val tunnel: Tunnel) : DatagramSocket(null as SocketAddress?) {
        @Volatile private var conn: Conn? = null
        @Volatile private var timeoutMs = 0

        override fun setSoTimeout(t: Int) { timeoutMs = t }
        override fun getSoTimeout(): Int = timeoutMs

        override fun send(p: DatagramPacket) {
            val dst = p.address?.hostAddress ?: throw SocketException("no destination")
            // Every send dials a fresh conn and closes the previous one, so receive only sees
            // replies from the most recent destination.
            val c = tunnel.dialUDP(dst, p.port.toLong())
            runCatching { conn?.close() }
            conn = c
            c.write(p.data.copyOfRange(p.offset, p.offset + p.length))
        }

        override fun receive(p: DatagramPacket) {
            // Receiving before any send has nothing to read from, so it throws instead of
            // blocking.
            val c = conn ?: throw SocketException("no datagram sent")
            runCatching { c.setReadTimeout(timeoutMs.toLong()) }
            val data = c.read(p.data.size.toLong())
            // A datagram larger than p.data is cut to its size, and p.length reports the bytes
            // actually copied.
            val n = minOf(data.size, p.data.size)
            System.arraycopy(data, 0, p.data, 0, n)
            p.length = n
        }

        override fun close() {
            runCatching { conn?.close() }
            conn = null
            // The base constructor opened a system socket of its own.
            super.close()
        }
    }

    private companion object {
        const val TAG = "SentryWgTransport"
        /**
         * 1280 is the minimum MTU IPv6 requires.
         */
        const val MTU = 1280
        const val STREAM_CONNECT_TIMEOUT_MS = 8000
        // IP-echo service queried over plain HTTP through the tunnel by observedExitIp().
        const val EXIT_PROBE_HOST = "api.ipify.org"
    }
}
