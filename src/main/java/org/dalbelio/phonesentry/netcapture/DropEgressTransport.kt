package org.dalbelio.phonesentry.netcapture

import java.net.DatagramSocket
import java.net.Socket

/**
 * A [Transport] that never connects — every [openDatagram]/[openStream] call returns null,
 * so traffic handed to it fails closed.
 */
internal object DropEgressTransport : Transport {
    override val name = "Blocked (fail-closed)"
    /**
     * Nothing is opened, so callers have nothing to close.
     */
    override fun openDatagram(): DatagramSocket? = null
    override fun openStream(host: String, port: Int): Socket? = null
}
