package org.dalbelio.phonesentry.ui.firewall

/**
 * Passes the forwarding switch value to the view model as given.
 */
internal class OnSetForwardingAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.onSetForwarding(p1)
    }
}
