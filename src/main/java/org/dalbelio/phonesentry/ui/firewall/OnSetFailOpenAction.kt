/*
 * Callback that passes the fail-open toggle value to the view model unchanged.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnSetFailOpenAction(
    private val viewModel: FirewallViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(failOpen: Boolean) {
        viewModel.onSetFailOpen(failOpen)
    }
}
