/*
 * Wraps a VpnViewModel as a function value that passes an account and result callback to
 * onAddMullvad.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onAddMullvad`. */
internal class AddMullvadCallback(private val viewModel: VpnViewModel) : (String, (Boolean, String?) -> Unit) -> Unit {
    override fun invoke(account: String, callback: (Boolean, String?) -> Unit) {
        viewModel.onAddMullvad(account, callback)
    }
}
