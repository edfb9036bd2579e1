/*
 * Callback that passes each changed search query string straight to the view model.
 */
package org.dalbelio.phonesentry.ui.firewall

internal class OnSearchChangedAction(
    private val viewModel: FirewallViewModel,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.onSearchChanged(query)
    }
}
