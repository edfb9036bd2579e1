/*
 * Wraps one app row as a policy-change callback that passes the chosen AppPolicy to the view model
 * under that row's package name.
 */
package org.dalbelio.phonesentry.ui.firewall

import org.dalbelio.phonesentry.netcapture.AppPolicy

internal class AppRuleChangeAction(
    private val viewModel: FirewallViewModel,
    private val row: FirewallAppRow,
) : Function1<AppPolicy, Unit> {
    override fun invoke(policy: AppPolicy) {
        viewModel.onSetAppPolicy(row.packageName, policy)
    }
}
