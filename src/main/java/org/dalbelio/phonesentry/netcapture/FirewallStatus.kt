/*
 * Four states of the firewall, as a sealed interface so every `when` over a status must handle
 * each one, including Error's message.
 */
package org.dalbelio.phonesentry.netcapture

/** Lifecycle of the VPN firewall as the UI sees it; set by [FirewallController]. */
sealed interface FirewallStatus {
    data object Stopped : FirewallStatus
    data object Starting : FirewallStatus
    data object Running : FirewallStatus

    /** Start failed or was refused; [message] is shown to the user. */
    data class Error(val message: String) : FirewallStatus
}
