/*
 * Callback that passes the forwarding toggle value to the view model unchanged.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnSetForwardingAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(forwarding: Boolean) {
        viewModel.onSetForwarding(forwarding)
    }
}
