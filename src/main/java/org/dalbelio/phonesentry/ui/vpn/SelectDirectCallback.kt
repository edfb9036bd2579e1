/*
 * Wraps a VpnViewModel as a no-argument function value that calls onSelectDirect.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onSelectDirect`. */
internal class SelectDirectCallback(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onSelectDirect()
    }
}
