package org.dalbelio.phonesentry.netcapture

import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketException

/**
 * The egress seam: how outbound streams and DNS datagrams leave the device.
 */
interface Transport {
    /** Human-visible label for this egress path. */
    val name: String

    /**
     * Open an OUTBOUND stream toward [host]:[port]. Null means the egress is
     * unavailable.
     */
    fun openStream(host: String, port: Int): Socket?

    /**
     * A datagram socket for forwarding DNS — null if it can't be opened.
     * [SocketException] from socket creation is not swallowed here; callers
     * guard the open themselves.
     */
    @Throws(SocketException::class)
    fun openDatagram(): DatagramSocket?
}
