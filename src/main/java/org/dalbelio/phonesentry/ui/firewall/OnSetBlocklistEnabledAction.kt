package org.dalbelio.phonesentry.ui.firewall

/**
 * Passes the blocklist switch value to the view model as given.
 */
internal class OnSetBlocklistEnabledAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.onSetBlocklistEnabled(p1)
    }
}
