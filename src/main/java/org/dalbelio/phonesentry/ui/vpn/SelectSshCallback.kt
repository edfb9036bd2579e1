/*
 * Wraps a VpnViewModel as a no-argument function value calling onSelectSsh.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onSelectSsh`. */
internal class SelectSshCallback(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onSelectSsh()
    }
}
