/*
 * Callback that passes the default-block toggle value to the view model unchanged.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnSetDefaultBlockAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(defaultBlock: Boolean) {
        viewModel.onSetDefaultBlock(defaultBlock)
    }
}
