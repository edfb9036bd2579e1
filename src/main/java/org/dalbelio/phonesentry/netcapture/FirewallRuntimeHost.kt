package org.dalbelio.phonesentry.netcapture

import android.net.VpnService
import org.dalbelio.phonesentry.firewall.DomainBlobBuilder
import org.dalbelio.phonesentry.firewall.IpDomainCache
import org.dalbelio.phonesentry.firewall.RuleSet

/**
 * Implementor-side contract for the service that hosts the firewall runtime.
 */
interface FirewallRuntimeHost {
    /** Live ConnectionLog. The VpnService writes enforcement decisions + flows here. */
    fun log(): ConnectionLog

    /** Whether the active network uses cellular transport. */
    fun isCellular(): Boolean

    /** Per-app routing — see [AppRouting]. */
    fun appRouting(): AppRouting

    /** Merged blocklist as a compact DomainBlob. */
    fun blocklist(): DomainBlobBuilder.DomainBlob

    /** RuleSet built from current settings. */
    fun ruleSet(): RuleSet

    /** Called once the VPN has started. */
    fun onStarted()

    /** Called if the VPN failed to start. */
    fun onStartFailed()

    /** Called when the VPN stops, handing over the [IpDomainCache]. */
    fun onStopped(cache: IpDomainCache)

    /**
     * Which enforcement runtime this host wants. Defaults to [EnforcementMode.DIRECT_SPLIT] for any implementor that
     * doesn't override it.
     */
    fun enforcementMode(): EnforcementMode = EnforcementMode.DIRECT_SPLIT

    /** The forwarding runtime's routing; defaults to an empty disallow-list. */
    fun forwardingRouting(): AppRouting = AppRouting(RoutingMode.DISALLOWLIST, emptySet())

    /**
     * Build the transport the forwarding runtime uses to carry flows off-device. Default = [DirectTransport].
     */
    fun buildTransport(vpn: VpnService): Transport = DirectTransport(vpn)
}
