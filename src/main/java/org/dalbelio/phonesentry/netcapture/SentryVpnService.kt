/*
 * Runs the device firewall as an Android VPN service. Each start intent builds a TUN interface and
 * then takes one of two paths: a daemon thread judges every packet itself, or the TUN descriptor
 * is handed to a native tunnel that relays traffic to a local SOCKS5 gate. On the direct path each
 * packet is parsed, tied to an owning app uid, tagged with a domain from DNS, TLS SNI or the
 * IP→domain cache, and judged by FirewallEngine. Of allowed traffic, only UDP DNS queries are sent
 * onward; denied flows may get a synthesised reply written back into the TUN. Start, stop and the
 * worker thread share the volatile fields plus the transport and cache, and every stop path
 * releases the native tunnel, gate, transport and TUN.
 */
package org.dalbelio.phonesentry.netcapture

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.OsConstants
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import org.dalbelio.phonesentry.firewall.DnsMessage
import org.dalbelio.phonesentry.firewall.Enforcement
import org.dalbelio.phonesentry.firewall.FirewallEngine
import org.dalbelio.phonesentry.firewall.FirewallOutcome
import org.dalbelio.phonesentry.firewall.FlowCtx
import org.dalbelio.phonesentry.firewall.IpAddr
import org.dalbelio.phonesentry.firewall.IpDomainCache
import org.dalbelio.phonesentry.firewall.NetTransport
import org.dalbelio.phonesentry.firewall.PacketBuilder
import org.dalbelio.phonesentry.firewall.PacketParser
import org.dalbelio.phonesentry.firewall.ParsedPacket
import org.dalbelio.phonesentry.firewall.TlsSni

/**
 * VpnService that runs the on-device firewall.
 *
 * ### Enforcement modes
 *
 * **DIRECT_SPLIT**. A worker thread reads the TUN directly, asks
 * [FirewallEngine] for a decision on every packet, forwards allowed DNS
 * queries to an upstream resolver (filling the IP→domain cache from the
 * answers), and answers denied flows with a TCP RST or an NXDOMAIN reply.
 *
 * **FORWARDING** (requires the hev-socks5-tunnel native lib). hev reads the
 * TUN and relays the traffic to a local SOCKS5 gate. Falls back to
 * DIRECT_SPLIT when the native lib or the gate is unavailable.
 */
class SentryVpnService : VpnService() {

    /**
     * Current TUN descriptor. teardownTun and stopFirewall close and null it; onDestroy only
     * closes it.
     */
    @Volatile
    private var tun: ParcelFileDescriptor? = null

    /**
     * Datapath thread, created only by startDirect. Its loop ends when running is false or a TUN
     * read throws.
     */
    @Volatile
    private var worker: Thread? = null

    /**
     * Loop flag checked by datapathLoop on every pass and after a read failure, and used by
     * startFirewall to detect a restart. It is volatile so the worker sees writes made on the
     * service thread.
     */
    @Volatile
    private var running = false

    /**
     * Filled from upstream DNS answers in forwardDns and read by extractDomain to name flows by
     * destination IP. It is also shared with the SOCKS5 gate and passed to host.onStopped.
     */
    private val ipDomainCache = IpDomainCache()
    /**
     * Rebuilt from the host on each start. Because it is lateinit, closeTransport checks
     * isInitialized before touching it.
     */
    private lateinit var transport: Transport

    /**
     * Set only in forwarding mode, after the gate has reported a positive port.
     */
    @Volatile
    private var socksServer: LocalSocks5Server? = null

    /**
     * If this is null, attributeUid returns INVALID_UID for every packet.
     */
    private val connectivity: ConnectivityManager? by lazy {
        getSystemService(ConnectivityManager::class.java)
    }

    /**
     * Any intent other than ACTION_STOP starts the firewall and returns START_STICKY; this
     * includes the null intent from a sticky restart. A stop returns START_NOT_STICKY so the
     * system does not recreate the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopFirewall()
                return START_NOT_STICKY
            }
            else -> startFirewall()
        }
        return START_STICKY
    }

    /**
     * The service is promoted to foreground before any check, so it is already foreground even
     * when it then refuses to start and stops itself.
     */
    private fun startFirewall() {
        FirewallNotifications.ensureChannel(this)
        startForegroundCompat()

        // On a restart the old native tunnel, gate, transport and TUN are released before new ones
        // are built.
        if (running) {
            HevTunnel.stop()
            socksServer?.stop()
            socksServer = null
            closeTransport()
            teardownTun()
        }

        // Without a bound runtime host there are no rules, routing or transport, so the service
        // stops itself.
        val host = FirewallRuntime.current
        if (host == null) {
            Log.w(TAG, "no runtime bound; refusing to start")
            stopFirewall()
            return
        }
        // The transport is built before the mode is chosen because both forwardDns (direct mode)
        // and the SOCKS5 gate (forwarding mode) use it.
        transport = host.buildTransport(this)

        when (host.enforcementMode()) {
            EnforcementMode.FORWARDING -> startForwarding(host)
            EnforcementMode.DIRECT_SPLIT -> startDirect(host)
        }
    }

    /**
     * running must be true before the worker starts, or datapathLoop's while condition would fail
     * at once. host.onStarted is called only after the TUN exists.
     */
    private fun startDirect(host: FirewallRuntimeHost) {
        val pfd = buildTun(host) ?: run {
            Log.e(TAG, "establish() returned null; consent missing?")
            host.onStartFailed()
            stopFirewall()
            return
        }
        tun = pfd
        running = true
        host.onStarted()
        worker = Thread({ datapathLoop(pfd, host) }, "sentry-datapath").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The steps run in order: load the native lib, start the gate to learn its port, build the
     * TUN, then start hev with the TUN fd and that port. A missing lib or a port of zero or less
     * falls back to direct mode with the same host. A null TUN or a failed hev start stops the
     * gate and stops the service.
     */
    private fun startForwarding(host: FirewallRuntimeHost) {
        if (!HevTunnel.ensureLoaded()) {
            Log.w(TAG, "forwarding unavailable (native lib missing); falling back to direct")
            startDirect(host)
            return
        }
        val gate = LocalSocks5Server(transport, host, ipDomainCache)
        val port = gate.start()
        if (port <= 0) {
            Log.e(TAG, "could not start local SOCKS5 gate; falling back to direct")
            startDirect(host)
            return
        }
        socksServer = gate

        val pfd = buildForwardingTun(host)
        if (pfd == null) {
            Log.e(TAG, "forwarding establish() returned null; consent missing?")
            gate.stop()
            socksServer = null
            host.onStartFailed()
            stopFirewall()
            return
        }
        tun = pfd
        running = true

        // hev gets only the raw fd number; pfd stays in tun so the stop paths close it.
        val ok = HevTunnel.start(cacheDir, pfd.fd, port, MTU)
        if (!ok) {
            Log.e(TAG, "tun2socks failed to start; tearing down")
            gate.stop()
            socksServer = null
            stopFirewall()
            return
        }
        host.onStarted()
        Log.i(TAG, "forwarding datapath up: tun -> hev -> 127.0.0.1:$port -> protected egress")
    }

    /**
     * Builds the full-tunnel TUN for direct mode. The default IPv4 and IPv6 routes capture all
     * traffic of the routed apps, and the advertised DNS server is TUN_DNS_V4, which
     * upstreamResolver maps to a fallback resolver.
     */
    private fun buildTun(host: FirewallRuntimeHost): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(SESSION_NAME)
            .setMtu(MTU)
            .addAddress(TUN_ADDR_V4, 32)
            .addAddress(TUN_ADDR_V6, 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(TUN_DNS_V4)

        val routing = host.appRouting()
        when (routing.mode) {
            RoutingMode.DISALLOWLIST -> {
                // This app's own package is always appended to the excluded list. Packages that
                // cannot be added are logged and skipped instead of failing the whole build.
                for (pkg in routing.packages + packageName) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (t: Throwable) {
                        Log.d(TAG, "cannot disallow $pkg: ${t.message}")
                    }
                }
            }
            RoutingMode.ALLOWLIST -> {
                for (pkg in routing.packages) {
                    // This app is skipped here and added only by the check below, when no other
                    // app is on the list.
                    if (pkg == packageName) continue
                    try {
                        builder.addAllowedApplication(pkg)
                    } catch (t: Throwable) {
                        Log.d(TAG, "cannot allow-route $pkg: ${t.message}")
                    }
                }
                // With no other app allowed the TUN would capture every app;
                // allow only ourselves instead.
                if (routing.packages.none { it != packageName }) {
                    try {
                        builder.addAllowedApplication(packageName)
                    } catch (t: Throwable) {
                    }
                }
            }
        }

        // Tapping the system VPN entry sends ACTION_STOP to this service. Android 12 and later
        // require a mutability flag on PendingIntents.
        builder.setConfigureIntent(
            PendingIntent.getService(
                this,
                0,
                Intent(this, SentryVpnService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )

        // establish() returns null when VPN consent is missing. Exceptions are folded into the
        // same null, so callers handle a single failure path.
        return try {
            builder.establish()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Builds the TUN for forwarding mode using HevTunnel's addresses and FORWARD_DNS_V4. Unlike
     * buildTun, this app's package is not excluded automatically, and the routing list can only
     * exclude apps.
     */
    private fun buildForwardingTun(host: FirewallRuntimeHost): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(SESSION_NAME)
            .setMtu(MTU)
            .addAddress(HevTunnel.TUN_IPV4, 32)
            .addAddress(HevTunnel.TUN_IPV6, 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(FORWARD_DNS_V4)

        val routing = host.forwardingRouting()
        // Inverted list: apps on the list EXCLUDE themselves from the TUN
        // (their traffic bypasses the firewall capture path).
        for (pkg in routing.packages) {
            try {
                builder.addDisallowedApplication(pkg)
            } catch (t: Throwable) {
                Log.d(TAG, "cannot disallow $pkg: ${t.message}")
            }
        }

        builder.setConfigureIntent(
            PendingIntent.getService(
                this,
                0,
                Intent(this, SentryVpnService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        return try {
            builder.establish()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads one packet per call into a single reused buffer, so handlePacket and its callees must
     * be done with buf before the next read. A read of zero or less is retried. An exception ends
     * the loop and is logged only while running is still true, so a close during stop stays quiet.
     * Per-packet errors are logged and the loop goes on.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    private fun datapathLoop(pfd: ParcelFileDescriptor, host: FirewallRuntimeHost) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        // 1580 bytes, allocated once and overwritten by every read.
        val buf = ByteArray(MTU + 80)

        while (running) {
            val n = try {
                input.read(buf)
            } catch (t: Throwable) {
                if (running) {
                    Log.d(TAG, "tun read ended: ${t.message}")
                }
                break
            }
            if (n <= 0) continue

            try {
                handlePacket(buf, n, output, host)
            } catch (t: Throwable) {
                Log.d(TAG, "packet handling error: ${t.message}")
            }
        }

        try {
            input.close()
        } catch (t: Throwable) {
        }
        try {
            output.close()
        } catch (t: Throwable) {
        }
    }

    /**
     * Packets that cannot be parsed are dropped without logging. The rule set and blocklist are
     * fetched from the host on every packet, so each decision uses whatever the host returns at
     * that moment.
     */
    private fun handlePacket(
        buf: ByteArray,
        len: Int,
        out: FileOutputStream,
        host: FirewallRuntimeHost,
    ) {
        val pkt = PacketParser.parse(buf, 0, len) ?: return
        val uid = attributeUid(pkt)
        val domain = extractDomain(pkt, buf)
        val ctx = buildFlowCtx(pkt, uid, domain, host)

        val ruleSet = host.ruleSet()
        val blocklist = host.blocklist()
        val outcome = FirewallEngine.decide(ruleSet, blocklist, ctx)

        when (outcome.enforcement) {
            Enforcement.FORWARD -> {
                // Only UDP queries to port 53 go through forwardDns, which writes the upstream
                // reply back into the TUN. Any other allowed packet is only logged here.
                if (pkt.isDns && pkt.isUdp && pkt.dstPort == 53) {
                    forwardDns(pkt, buf, out)
                    logFlow(host, pkt, uid, outcome.domain, LogVerdict.ALLOWED)
                    return
                }
                logFlow(host, pkt, uid, outcome.domain, LogVerdict.ALLOWED)
            }
            Enforcement.SYNTHESISE_TCP_RST -> {
                // If tcpRst returns null, nothing is written but the deny is still logged.
                val rst = PacketBuilder.tcpRst(pkt)
                if (rst != null) writePacket(out, rst)
                logDeny(host, pkt, uid, outcome)
            }
            Enforcement.SYNTHESISE_NXDOMAIN -> {
                // NXDOMAIN is built only for UDP, from the original query bytes still in buf. A
                // TCP packet with this outcome is logged but gets no reply.
                if (pkt.isUdp) {
                    val nx = DnsMessage.buildNxDomain(buf, pkt.payloadOffset, pkt.payloadLength)
                    if (nx != null) {
                        val resp = PacketBuilder.udpReply(pkt, nx)
                        if (resp != null) writePacket(out, resp)
                    }
                }
                logDeny(host, pkt, uid, outcome)
            }
            Enforcement.SILENT_DROP -> {
                logDeny(host, pkt, uid, outcome)
            }
        }
    }

    /**
     * Runs synchronously on the datapath thread, so each query can hold up packet reading for up
     * to DNS_TIMEOUT_MS (4 s). Only the UDP payload is sent, to port 53 of the chosen resolver.
     * Answer records are cached with the current time, and the raw reply is wrapped in a UDP
     * packet back to the asking app. A null socket or resolver leaves the query unanswered.
     */
    private fun forwardDns(pkt: ParsedPacket, buf: ByteArray, out: FileOutputStream) {
        val socket = transport.openDatagram() ?: return
        try {
            socket.soTimeout = DNS_TIMEOUT_MS
            val target = upstreamResolver(pkt.dstIp) ?: return
            val payload = buf.copyOfRange(pkt.payloadOffset, pkt.payloadOffset + pkt.payloadLength)
            socket.send(DatagramPacket(payload, payload.size, target, 53))

            // reply.length gives the number of bytes actually received into this 2048-byte buffer.
            val recv = ByteArray(2048)
            val reply = DatagramPacket(recv, recv.size)
            socket.receive(reply)

            val bytes = recv.copyOfRange(0, reply.length)
            val msg = DnsMessage.extractAnswers(bytes)
            ipDomainCache.putAll(msg, System.currentTimeMillis())

            val packet = PacketBuilder.udpReply(pkt, bytes)
            if (packet != null) writePacket(out, packet)
        } catch (t: Throwable) {
            Log.d(TAG, "dns forward failed: ${t.message}")
        } finally {
            try {
                socket.close()
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * A query sent to TUN_DNS_V4, or whose destination cannot be converted, goes to a fallback
     * resolver; the V6 fallback is chosen when dst is V6. Any other destination is kept. Example:
     * a v4 query to TUN_DNS_V4 goes to FALLBACK_DNS_V4, while one to any other v4 server keeps
     * that server.
     */
    private fun upstreamResolver(dst: IpAddr): InetAddress? {
        val dstInet = ipAddrToInet(dst)
        return if (dstInet == null || dstInet.hostAddress == TUN_DNS_V4) {
            try {
                if (dst is IpAddr.V6) {
                    InetAddress.getByName(FALLBACK_DNS_V6)
                } else {
                    InetAddress.getByName(FALLBACK_DNS_V4)
                }
            } catch (t: Throwable) {
                null
            }
        } else {
            dstInet
        }
    }

    /**
     * Asks ConnectivityManager for the uid that owns the socket with this address/port pair; every
     * non-TCP packet is asked about as UDP. A missing service, an unconvertible address, an
     * exception or a negative uid all give Process.INVALID_UID.
     */
    private fun attributeUid(pkt: ParsedPacket): Int {
        val cm = connectivity ?: return Process.INVALID_UID
        val srcAddr = ipAddrToInet(pkt.srcIp) ?: return Process.INVALID_UID
        val src = InetSocketAddress(srcAddr, pkt.srcPort)
        val dstAddr = ipAddrToInet(pkt.dstIp) ?: return Process.INVALID_UID
        val dst = InetSocketAddress(dstAddr, pkt.dstPort)
        val proto = if (pkt.isTcp) OsConstants.IPPROTO_TCP else OsConstants.IPPROTO_UDP
        val uid = try {
            cm.getConnectionOwnerUid(proto, src, dst)
        } catch (t: Throwable) {
            Process.INVALID_UID
        }
        return if (uid >= 0) uid else Process.INVALID_UID
    }

    /**
     * For UDP to port 53 the domain is the query name. For TCP to 443 it is the TLS SNI, or a
     * cache lookup when no SNI can be parsed. Everything else uses a cache lookup by destination
     * IP. An empty payload, such as a bare TCP SYN, returns null before the cache is consulted.
     */
    private fun extractDomain(pkt: ParsedPacket, buf: ByteArray): String? {
        if (pkt.payloadLength <= 0) return null
        return when {
            pkt.isUdp && pkt.dstPort == 53 -> {
                DnsMessage.parseQuery(buf, pkt.payloadOffset, pkt.payloadLength)?.name
            }
            pkt.isTcp && pkt.dstPort == 443 -> {
                TlsSni.parse(buf, pkt.payloadOffset, pkt.payloadLength)
                    ?: ipDomainCache.lookup(pkt.dstIp, System.currentTimeMillis())
            }
            else -> ipDomainCache.lookup(pkt.dstIp, System.currentTimeMillis())
        }
    }

    /**
     * Transport has only two values: anything not cellular is reported as WIFI, and metered simply
     * mirrors cellular.
     */
    private fun buildFlowCtx(
        pkt: ParsedPacket,
        uid: Int,
        domain: String?,
        host: FirewallRuntimeHost,
    ): FlowCtx {
        val cellular = host.isCellular()
        return FlowCtx.of(uid = uid, dstIp = pkt.dstIp) {
            this.proto = pkt.proto
            this.dstPort = pkt.dstPort
            this.srcPort = pkt.srcPort
            this.domain = domain
            this.transport = if (cellular) NetTransport.CELLULAR else NetTransport.WIFI
            this.metered = cellular
            nowEpochMs = System.currentTimeMillis()
        }
    }

    /**
     * Writes a whole synthesised packet into the TUN, which delivers it to the app's side of the
     * interface.
     */
    private fun writePacket(out: FileOutputStream, pkt: ByteArray) {
        try {
            out.write(pkt)
        } catch (t: Throwable) {
            // Write failures are ignored; the packet is dropped.
        }
    }

    /**
     * A blocklist match is logged as BLOCKED_BLOCKLIST; every other deny counts as BLOCKED_RULE.
     */
    private fun logDeny(
        host: FirewallRuntimeHost,
        pkt: ParsedPacket,
        uid: Int,
        outcome: FirewallOutcome,
    ) {
        val verdict = if (outcome.matchedBlocklist) {
            LogVerdict.BLOCKED_BLOCKLIST
        } else {
            LogVerdict.BLOCKED_RULE
        }
        logFlow(host, pkt, uid, outcome.domain, verdict)
    }

    /**
     * Allowed packets are logged only at flow start: every UDP packet counts, but TCP only when
     * SYN is set. Denied packets are always logged. packageName is left null, so only uid
     * identifies the app, and a destination that cannot be converted is recorded as "?".
     */
    private fun logFlow(
        host: FirewallRuntimeHost,
        pkt: ParsedPacket,
        uid: Int,
        domain: String?,
        verdict: LogVerdict,
    ) {
        // 2 = TCP SYN flag
        val isFlowEvent = pkt.isUdp || (pkt.tcpFlags and 2) != 0
        if (!isFlowEvent && verdict == LogVerdict.ALLOWED) return

        host.log().record(
            atMs = System.currentTimeMillis(),
            uid = uid,
            packageName = null,
            proto = pkt.proto,
            domain = domain,
            remote = (ipAddrToInet(pkt.dstIp)?.hostAddress ?: "?"),
            port = pkt.dstPort,
            verdict = verdict,
        )
    }

    /**
     * V4 bits holds the address big-endian in an Int, so 0x0A000001 gives bytes 10,0,0,1. For V6,
     * hi and lo each supply eight bytes, most significant byte first, hi filling b[0..7] and lo
     * b[8..15].
     */
    private fun ipAddrToInet(ip: IpAddr): InetAddress? {
        return try {
            when (ip) {
                is IpAddr.V4 -> {
                    val bytes = byteArrayOf(
                        (ip.bits ushr 24).toByte(),
                        (ip.bits ushr 16).toByte(),
                        (ip.bits ushr 8).toByte(),
                        ip.bits.toByte(),
                    )
                    Inet4Address.getByAddress(bytes)
                }
                is IpAddr.V6 -> {
                    val b = ByteArray(16)
                    for (i in 0 until 8) b[i] = (ip.hi ushr (56 - i * 8)).toByte()
                    for (i in 0 until 8) b[8 + i] = (ip.lo ushr (56 - i * 8)).toByte()
                    Inet6Address.getByAddress(b)
                }
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun closeTransport() {
        // Nothing to close if startFirewall() never assigned a transport.
        if (!::transport.isInitialized) return
        // Only a WireGuardTransport or an SshTransport holds anything that needs closing.
        when (val t = transport) {
            is WireGuardTransport -> try { t.close() } catch (_: Throwable) {}
            is SshTransport -> try { t.close() } catch (_: Throwable) {}
            else -> Unit
        }
    }

    /**
     * From UPSIDE_DOWN_CAKE onward, startForeground takes an explicit foreground service type;
     * here it is SPECIAL_USE.
     */
    private fun startForegroundCompat() {
        val n = FirewallNotifications.buildOngoing(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                FirewallNotifications.NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(FirewallNotifications.NOTIFICATION_ID, n)
        }
    }

    /**
     * Called only on the restart path in startFirewall. running is cleared while the worker is
     * interrupted and the TUN closed, then set back to true before the new datapath is built.
     */
    private fun teardownTun() {
        running = false
        try {
            worker?.interrupt()
        } catch (t: Throwable) {
        }
        try {
            tun?.close()
        } catch (t: Throwable) {
        }
        tun = null
        worker = null
        running = true
    }

    /**
     * Releases the native tunnel, gate, transport, worker and TUN in that order. Each step's
     * exceptions are swallowed so the later steps still run. It is also the failure exit of the
     * start paths. host.onStopped gets the IP→domain cache before the notification is removed and
     * the service stops itself.
     */
    private fun stopFirewall() {
        running = false
        try {
            HevTunnel.stop()
        } catch (t: Throwable) {
        }
        try {
            socksServer?.stop()
        } catch (t: Throwable) {
        }
        socksServer = null
        closeTransport()
        try {
            worker?.interrupt()
        } catch (t: Throwable) {
        }
        try {
            tun?.close()
        } catch (t: Throwable) {
        }
        tun = null
        worker = null

        val host = FirewallRuntime.current
        host?.onStopped(ipDomainCache)

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The system calls this when VPN consent is revoked, for example when another VPN takes over;
     * it runs the full stop.
     */
    override fun onRevoke() {
        Log.i(TAG, "VPN revoked")
        stopFirewall()
    }

    /**
     * Repeats most of stopFirewall's release steps but does not call host.onStopped or null tun.
     * Clearing running makes the worker leave its loop at its next check.
     */
    override fun onDestroy() {
        running = false
        try {
            HevTunnel.stop()
        } catch (t: Throwable) {
        }
        try {
            socksServer?.stop()
        } catch (t: Throwable) {
        }
        socksServer = null
        closeTransport()
        try {
            tun?.close()
        } catch (t: Throwable) {
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SentryVpn"
        private const val SESSION_NAME = "Phone Sentry Firewall"
        /**
         * Shared by both TUN builders, the native tunnel and the datapath buffer size.
         */
        private const val MTU = 1500
        private const val DNS_TIMEOUT_MS = 4000

        private const val TUN_ADDR_V4 = "10.111.222.2"
        private const val TUN_ADDR_V6 = "fd00:1:2:3::2"
        /**
         * Advertised to apps as their DNS server in direct mode; upstreamResolver recognises this
         * address and redirects its queries to the fallbacks.
         */
        private const val TUN_DNS_V4 = "10.111.222.53"
        private const val FALLBACK_DNS_V4 = "9.9.9.9"
        private const val FALLBACK_DNS_V6 = "2620:fe::fe"

        /**
         * DNS server advertised in forwarding mode; it is kept separate from FALLBACK_DNS_V4 even
         * though the value is the same.
         */
        private const val FORWARD_DNS_V4 = "9.9.9.9"

        /**
         * onStartCommand treats every action except ACTION_STOP as a start, so this value is never
         * compared explicitly.
         */
        const val ACTION_START = "org.dalbelio.phonesentry.FW_START"
        const val ACTION_STOP = "org.dalbelio.phonesentry.FW_STOP"

        fun startIntent(context: Context): Intent {
            return Intent(context, SentryVpnService::class.java).setAction(ACTION_START)
        }

        fun stopIntent(context: Context): Intent {
            return Intent(context, SentryVpnService::class.java).setAction(ACTION_STOP)
        }
    }
}
