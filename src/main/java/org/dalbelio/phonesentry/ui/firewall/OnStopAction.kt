/*
 * No-argument callback that asks the view model to stop each time it is invoked.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnStopAction(
    private val viewModel: FirewallViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onStop()
    }
}
