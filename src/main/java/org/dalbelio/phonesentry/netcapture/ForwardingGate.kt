package org.dalbelio.phonesentry.netcapture

import org.dalbelio.phonesentry.firewall.DomainBlobBuilder
import org.dalbelio.phonesentry.firewall.FirewallEngine
import org.dalbelio.phonesentry.firewall.FirewallOutcome
import org.dalbelio.phonesentry.firewall.FlowCtx
import org.dalbelio.phonesentry.firewall.IpAddr
import org.dalbelio.phonesentry.firewall.NetTransport
import org.dalbelio.phonesentry.firewall.RuleSet

/**
 * The seam that lets the forwarding runtime honour the firewall.
 *
 * It builds a [FlowCtx] from a flow's already-known facts (L4 proto, dst IP, dst port, resolved domain) and runs
 * [FirewallEngine.decide] against the live [RuleSet] + [DomainBlobBuilder.DomainBlob]. It is free of `android.*`.
 */
object ForwardingGate {

    // IANA protocol numbers we hand to the engine.
    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    /** Everything the packet-parsing seam knows about a flow before asking the engine for a verdict. */
    class FlowKey private constructor(
        val proto: Int,
        val dstIp: IpAddr?,
        val dstPort: Int,
        val domain: String?,
    ) {
        class Builder(private val proto: Int, private val dstPort: Int) {
            var dstIp: IpAddr? = null
            var domain: String? = null
            fun build(): FlowKey = FlowKey(proto, dstIp, dstPort, domain)
        }
        companion object {
            fun of(proto: Int, dstPort: Int, configure: Builder.() -> Unit = {}): FlowKey =
                Builder(proto, dstPort).apply(configure).build()
        }
    }

    /**
     * Run the verdict pipeline for [key] with an unknown owner uid (-1). [cellular] maps to the [NetTransport] and
     * [FlowCtx] metered flag; [nowMs] is the evaluation time. A missing dst IP is passed as 0.0.0.0.
     */
    fun decide(
        ruleSet: RuleSet,
        blocklist: DomainBlobBuilder.DomainBlob?,
        key: FlowKey,
        cellular: Boolean,
        nowMs: Long,
    ): FirewallOutcome {
        val ctx = FlowCtx.of(uid = FlowCtx.UID_UNKNOWN, dstIp = key.dstIp ?: IpAddr.V4(0)) {
            proto = key.proto
            dstPort = key.dstPort
            domain = key.domain
            transport = if (cellular) NetTransport.CELLULAR else NetTransport.WIFI
            metered = cellular
            nowEpochMs = nowMs
        }
        return FirewallEngine.decide(ruleSet, blocklist, ctx)
    }

    /**
     * Derive an [IpAddr] for a SOCKS5 destination that came in as an IPv4 literal. Returns null for other address
     * kinds or an unparseable literal.
     */
    fun ipFromDestination(dst: Socks5Protocol.Destination): IpAddr? =
        if (dst.kind == Socks5Protocol.AddrKind.IPV4) Socks5Protocol.parseIpv4(dst.host)?.let { b ->
            IpAddr.V4((b[0] shl 24) or (b[1] shl 16) or (b[2] shl 8) or b[3])
        } else {
            null
        }
}
