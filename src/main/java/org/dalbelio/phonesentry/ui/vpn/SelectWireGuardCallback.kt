/*
 * Wraps a VpnViewModel as a no-argument function value that calls onSelectWireGuard.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onSelectWireGuard`. */
internal class SelectWireGuardCallback(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onSelectWireGuard()
    }
}
