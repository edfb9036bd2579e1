/*
 * Draws the rule row for the app at the given index, showing its current policy from the config
 * state and wiring in a change callback. Because config.value is read here, the item recomposes
 * whenever the firewall config state changes.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.dalbelio.phonesentry.netcapture.AppPolicy
import org.dalbelio.phonesentry.netcapture.FirewallConfig

// Lazy list item showing the firewall rule of one app.
@Composable
internal fun LazyItemScope.AppRuleItemContent(
    items: List<FirewallAppRow>,
    viewModel: FirewallViewModel,
    config: State<FirewallConfig>,
    index: Int,
) {
    val row: FirewallAppRow = items[index]
    val policy: AppPolicy = config.value.policyFor(row.packageName)
    // Keeps one callback instance across recompositions, and makes a new one only when viewModel
    // or row changes.
    val onPolicyChange: Function1<AppPolicy, Unit> = remember(viewModel, row) {
        AppRuleChangeAction(
            viewModel = viewModel,
            row = row,
        )
    }

    AppRuleRow(
        row = row,
        policy = policy,
        onSet = onPolicyChange,
    )
}
