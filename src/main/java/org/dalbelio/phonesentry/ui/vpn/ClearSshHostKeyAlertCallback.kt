/*
 * Wraps a VpnViewModel as a no-argument function value that calls onClearSshHostKeyAlert when
 * invoked.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onClearSshHostKeyAlert`. */
internal class ClearSshHostKeyAlertCallback(private val viewModel: VpnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onClearSshHostKeyAlert()
    }
}
