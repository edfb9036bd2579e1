/*
 * Wraps a VpnViewModel as a function value passing the Boolean flag to onSetKillSwitch.
 */
package org.dalbelio.phonesentry.ui.vpn

/** Callback forwarding to `VpnViewModel.onSetKillSwitch`. */
internal class SetKillSwitchCallback(private val viewModel: VpnViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onSetKillSwitch(enabled)
    }
}
