package org.dalbelio.phonesentry.netcapture

import android.util.Log
import hev.htproxy.TProxyService
import java.io.File

/**
 * The external tun2socks engine — `hev-socks5-tunnel`, loaded as
 * `libhev-socks5-tunnel.so`. It reads IP packets from the TUN fd and forwards each
 * TCP/UDP flow over a SOCKS5 hop on the loopback address.
 *
 * NATIVE BOUNDARY — kept behind this object so the rest of the app never touches the
 * engine.
 */
internal object HevTunnel {

    private const val TAG = "SentryHevTunnel"
    private const val CONFIG_NAME = "hev-socks5-tunnel.yml"

    // The TUN's own addressing, written into the engine's config.
    const val TUN_IPV4 = "198.18.0.1"
    /**
     * Written single-quoted into the YAML, since the address contains colons.
     */
    const val TUN_IPV6 = "fc00::1"

    @Volatile
    private var libLoaded = false

    /** Loads the native engine once. Returns false (and stays inert) if absent/broken. */
    fun ensureLoaded(): Boolean {
        // Fast path without the lock; @Volatile makes a load finished on another thread visible
        // here.
        if (libLoaded) return true
        synchronized(this) {
            if (!libLoaded) {
                // A failed load leaves libLoaded false, so a later call tries System.loadLibrary
                // again.
                libLoaded = runCatching { System.loadLibrary("hev-socks5-tunnel") }
                    .onFailure { Log.e(TAG, "native tun2socks unavailable: ${it.message}") }
                    .isSuccess
            }
            return libLoaded
        }
    }

    /**
     * Starts the engine on the already-created TUN [tunFd], forwarding to the user-space
     * SOCKS5 proxy at 127.0.0.1:[socksPort]. [cacheDir] holds the generated YAML config.
     * Returns true if the daemon started (its config is read from the file we wrote).
     */
    fun start(cacheDir: File, tunFd: Int, socksPort: Int, mtu: Int): Boolean {
        if (!ensureLoaded()) return false
        val config = writeConfig(cacheDir, socksPort, mtu) ?: return false
        // Any throw from the native call becomes false, the same as a refused start.
        return runCatching { TProxyService.TProxyStartService(config.absolutePath, tunFd) }
            .onFailure { Log.e(TAG, "TProxyStartService threw: ${it.message}") }
            .getOrDefault(false)
    }

    fun stop() {
        // Without the library loaded, the native stop cannot be called; a throw from it is
        // ignored.
        if (!libLoaded) return
        runCatching { TProxyService.TProxyStopService() }
    }

    fun isRunning(): Boolean = libLoaded && runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)

    /** Writes the YAML the daemon reads from disk (mtu / TUN addresses / socks5 port). */
    private fun writeConfig(cacheDir: File, socksPort: Int, mtu: Int): File? = runCatching {
        val file = File(cacheDir, CONFIG_NAME)
        // Overwrites the previous config on each start, so the new mtu and port take effect.
        file.writeText(
            """
            tunnel:
              mtu: $mtu
              ipv4: $TUN_IPV4
              ipv6: '$TUN_IPV6'
            socks5:
              port: $socksPort
              address: 127.0.0.1
              udp: 'udp'
            misc:
              task-stack-size: 86016
              connect-timeout: 8000
              log-level: warn
            """.trimIndent()
        )
        // Any I/O failure yields null, which makes start return false.
        file
    }.getOrNull()
}
