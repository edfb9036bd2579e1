/*
 * Passes the toggled RiskTier unchanged to onTierToggled; this wrapper stores no tier selection of
 * its own.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

/** Risk-tier filter toggle. */
class PackageListTierToggleAction(private val viewModel: PackageListViewModel) {
    operator fun invoke(tier: RiskTier) = viewModel.onTierToggled(tier)
}
