// Stand-in for the VPN TUN device: a Robolectric shadow of VpnService.Builder whose establish() hands the
// service one end of a connected socket pair (a Unix-domain stream pair; the JVM has no socketpair(2) and
// no TUN), so a test writes IP packets into the other end ([Tun.send]) and reads the replies ([Tun.receive]).
// The builder's settings are recorded per TUN ([Tun.dns], [Tun.allowed], ...). Also stands in for the
// kernel parts the VPN uses around it: protect() succeeds for every socket ([Protect]), and
// ConnectivityManager.getConnectionOwnerUid answers from [owners] (local port -> uid), which a test fills
// to say which app a packet comes from ([SocketOwners]).
// Use: @Config(shadows = [ShadowVpnTun::class, ShadowVpnTun.Protect::class, ShadowVpnTun.SocketOwners::class]).
package org.dalbelio.phonesentry.netcapture

import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnTun {
    @RealObject private lateinit var builder: VpnService.Builder
    private val pending = Tun()

    /** One established TUN: the builder's settings and the test's end of the pair. */
    class Tun {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        internal lateinit var peer: SocketChannel
        internal lateinit var inner: SocketChannel
        private val buf = ByteBuffer.allocate(65_536)

        /** Writes one IP packet into the TUN, as an app's traffic arrives there. */
        fun send(packet: ByteArray) {
            peer.write(ByteBuffer.wrap(packet))
        }

        /** The next IP packet the service wrote into the TUN, or null after [timeoutMs]. */
        fun receive(timeoutMs: Long = 5_000): ByteArray? {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                packetLength()?.let { n ->
                    buf.flip()
                    val out = ByteArray(n).also { buf.get(it) }
                    buf.compact()
                    return out
                }
                if (System.currentTimeMillis() > end) return null
                if (peer.read(buf) <= 0) Thread.sleep(10)
            }
        }

        // The pair is a byte stream, unlike a TUN, where each read or write is exactly one packet,
        // so the length comes from the IP header. For IPv6 it is the payload length plus the
        // 40-byte fixed header, so a payload of 20 gives 60. IPv4's total length already counts
        // its header.
        private fun packetLength(): Int? {
            val have = buf.position()
            if (have < 4) return null
            val n = if ((buf.get(0).toInt() shr 4) == 6) {
                40 + (((buf.get(4).toInt() and 0xFF) shl 8) or (buf.get(5).toInt() and 0xFF))
            } else {
                ((buf.get(2).toInt() and 0xFF) shl 8) or (buf.get(3).toInt() and 0xFF)
            }
            return n.takeIf { have >= it }
        }

        /**
         * Closes the test's end only: the service owns the descriptor of `inner` (it closes its
         * ParcelFileDescriptor), and closing it here again could close whatever socket the system
         * has since given that descriptor number.
         */
        internal fun close() {
            runCatching { peer.close() }
        }
    }

    /**
     * Addresses and routes are recorded as text with no check, where the platform Builder throws
     * IllegalArgumentException for an invalid address or prefix length.
     */
    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { pending.addresses += "$address/$prefixLength" }

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { pending.routes += "$address/$prefixLength" }

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder =
        builder.also { pending.dns += address }

    /**
     * Any package name is recorded, and allowed and disallowed lists may both be filled. The
     * platform Builder throws NameNotFoundException for a package that is not installed, and
     * UnsupportedOperationException when both kinds are mixed.
     */
    @Implementation protected fun addAllowedApplication(packageName: String): VpnService.Builder =
        builder.also { pending.allowed += packageName }

    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { pending.disallowed += packageName }

    /** Brings up a new TUN; the one before it goes down, as the kernel drops a closed TUN. */
    @Implementation protected fun establish(): ParcelFileDescriptor {
        val path = Files.createTempDirectory("tun").resolve("s")
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(UnixDomainSocketAddress.of(path))
            pending.peer = SocketChannel.open(UnixDomainSocketAddress.of(path))
            pending.inner = server.accept()
        }
        pending.peer.configureBlocking(false)
        Files.deleteIfExists(path)
        current?.close()
        current = pending
        return ParcelFileDescriptor::class.java.getConstructor(FileDescriptor::class.java).newInstance(fdOf(pending.inner))
    }

    /** protect() succeeds for every socket; here there is no route into the TUN to escape from. */
    @Implements(VpnService::class)
    class Protect : ShadowVpnService() {
        @Implementation protected fun protect(fd: Int): Boolean = true

        @Implementation protected fun protect(socket: DatagramSocket): Boolean = true
    }

    /** The kernel's socket-owner table: uid by the flow's local port, else unknown. */
    @Implements(ConnectivityManager::class)
    class SocketOwners : ShadowConnectivityManager() {
        /**
         * Protocol and remote address are ignored and no caller check is made. On a device this
         * call throws SecurityException unless the caller is the active VPN, and
         * IllegalArgumentException for a protocol other than TCP or UDP.
         */
        @Implementation protected fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
            owners[local.port] ?: Process.INVALID_UID
    }

    companion object {
        /** The TUN established last (null before the first). */
        @Volatile var current: Tun? = null
            private set

        /** Local port -> uid of the app that owns the flow. */
        val owners = ConcurrentHashMap<Int, Int>()

        /** Closes the last TUN and forgets the owners (call after a test). */
        fun reset() {
            current?.close()
            current = null
            owners.clear()
        }

        /** The descriptor inside the JDK's channel (no public accessor; read through Unsafe's field offset). */
        private fun fdOf(channel: SocketChannel): FileDescriptor {
            val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            val unsafe = unsafeField.get(null)
            val offset = unsafe.javaClass.getMethod("objectFieldOffset", java.lang.reflect.Field::class.java)
                .invoke(unsafe, channel.javaClass.getDeclaredField("fd")) as Long
            return unsafe.javaClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType)
                .invoke(unsafe, channel, offset) as FileDescriptor
        }
    }
}
