package org.dalbelio.phonesentry.netcapture

import android.net.VpnService
import android.util.Log

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Protected direct-egress [Transport]. `protect(socket)` exempts each socket from our own VPN
 * so its traffic doesn't loop back into the TUN. Returns null when a socket can't be protected
 * or opened.
 */
internal class DirectTransport(private val vpn: VpnService) : Transport {
    override val name = "Direct"

    override fun openDatagram(): DatagramSocket? = runCatching {
        // The no-arg constructor binds to an ephemeral port, so protect() has a live socket to act
        // on.
        DatagramSocket().also { s ->
            if (!vpn.protect(s)) {
                s.close()
                return@runCatching null
            }
        }
    }.getOrNull()

    override fun openStream(host: String, port: Int): Socket? = runCatching {
        val s = Socket()
        // Port 0 lets the system pick a local port. Protecting before connect keeps the handshake
        // out of the TUN.
        s.bind(InetSocketAddress(0))
        if (!vpn.protect(s)) {
            Log.d("SentryTransport", "protect() failed for $host:$port")
            s.close()
            return@runCatching null
        }
        // A timeout or refusal is caught by runCatching and yields null.
        s.connect(InetSocketAddress(host, port), STREAM_CONNECT_TIMEOUT_MS)
        s
    }.onFailure { e ->
        Log.d("SentryTransport", "openStream $host:$port -> ${e.javaClass.simpleName}: ${e.message}")
    }.getOrNull()

    private companion object {
        const val STREAM_CONNECT_TIMEOUT_MS = 5_000
    }
}
