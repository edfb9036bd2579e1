// Stand-in for the gomobile binding of the native userspace WireGuard library (package
// org.dalbelio.phonesentry.wg.wgbind), which no registry serves. Key pairs are real X25519 keys from
// the JDK, in base64. A tunnel does no WireGuard: it keeps the UAPI config it was given, answers
// ipcGet from it, and dials plain sockets. Only the members the app calls are here.
package org.dalbelio.phonesentry.wg.wgbind

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.Base64

/** Called with each socket the tunnel opens, to keep it off the VPN. */
interface Protector {
    fun protect(fd: Long): Boolean
}

class Keypair(val privateKey: String, val publicKey: String)

object Wgbind {
    /** A fresh X25519 key pair; each key is the raw 32 bytes in base64. */
    fun generateKeypair(): Keypair {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The raw key is the last 32 bytes of both the PKCS#8 and the X.509 encoding.
        fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        return Keypair(raw(kp.private.encoded), raw(kp.public.encoded))
    }

    /**
     * The protector, addresses, DNS list and MTU are ignored, and no socket is ever passed to
     * protect(). A userspace WireGuard device would build its interface from these settings.
     */
    fun newTunnel(protector: Protector, uapi: String, addrsCsv: String, dnsCsv: String, mtu: Long): Tunnel =
        Tunnel(uapi)
}

class Tunnel internal constructor(private val uapi: String) {
    @Volatile private var closed = false

    /** The UAPI config the tunnel was created with. */
    fun ipcGet(): String {
        check(!closed) { "tunnel closed" }
        return uapi
    }

    fun dialTCP(host: String, port: Long, timeoutMs: Long): Conn {
        check(!closed) { "tunnel closed" }
        val s = Socket()
        s.connect(InetSocketAddress(host, port.toInt()), timeoutMs.toInt())
        return Conn(s, null)
    }

    fun dialUDP(host: String, port: Long): Conn {
        check(!closed) { "tunnel closed" }
        val d = DatagramSocket()
        d.connect(InetSocketAddress(host, port.toInt()))
        return Conn(null, d)
    }

    fun close() { closed = true }
}

/** One dialled flow: a TCP stream or a connected UDP socket. */
class Conn internal constructor(private val tcp: Socket?, private val udp: DatagramSocket?) {

    /** Up to [max] bytes (one datagram for UDP); empty at end of stream. */
    fun read(max: Long): ByteArray {
        val buf = ByteArray(max.toInt())
        if (udp != null) {
            val p = DatagramPacket(buf, buf.size)
            udp.receive(p)
            return buf.copyOf(p.length)
        }
        val n = tcp!!.getInputStream().read(buf)
        return if (n < 0) ByteArray(0) else buf.copyOf(n)
    }

    fun write(b: ByteArray): Long {
        if (udp != null) udp.send(DatagramPacket(b, b.size)) else tcp!!.getOutputStream().write(b)
        return b.size.toLong()
    }

    fun setReadTimeout(ms: Long) {
        tcp?.soTimeout = ms.toInt()
        udp?.soTimeout = ms.toInt()
    }

    fun close() {
        tcp?.close()
        udp?.close()
    }
}
