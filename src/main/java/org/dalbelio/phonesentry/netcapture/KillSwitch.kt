package org.dalbelio.phonesentry.netcapture

/**
 * The deny-by-default tunnel kill-switch. A PURE decision function — no Android, no I/O.
 *
 * When the WireGuard tunnel is healthy, ALL non-direct traffic is forced down the
 * tunnel. When the tunnel goes down, fallback depends on the kill-switch toggle:
 *  - [killSwitchEnabled] = true  → DROP: nothing leaks outside the tunnel.
 *  - [killSwitchEnabled] = false → DIRECT: failover onto the normal route.
 */
object KillSwitch {

    fun decide(
        type: EgressType,
        tunnelUp: Boolean,
        killSwitchEnabled: Boolean,
    ): EgressAction = when {
        // DIRECT traffic bypasses the tunnel whatever the tunnel state or the toggle.
        type == EgressType.DIRECT -> EgressAction.DIRECT
        tunnelUp -> EgressAction.TUNNEL
        // Checked only after tunnelUp, so DROP applies only while the tunnel is down.
        killSwitchEnabled -> EgressAction.DROP
        else -> EgressAction.DIRECT  // kill-switch OFF: fail over to the normal route
    }
}
