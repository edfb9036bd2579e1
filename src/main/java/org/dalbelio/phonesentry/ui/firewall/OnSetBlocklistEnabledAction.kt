/*
 * Callback that passes the blocklist on/off switch value to the view model unchanged.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnSetBlocklistEnabledAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.onSetBlocklistEnabled(enabled)
    }
}
