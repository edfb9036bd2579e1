package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.inventory.EnabledFilter
import org.dalbelio.phonesentry.inventory.OriginFilter
import org.dalbelio.phonesentry.inventory.PackageSort
import org.dalbelio.phonesentry.model.RiskTier

/**
 * Bundle of callbacks the package-list screen pushes UI deltas through.
 * Every lambda defaults to a no-op.
 */
data class PackageListActions(
  val onSearchChanged: (String) -> Unit = {},
  val onTierToggled: (RiskTier) -> Unit = {},
  val onOriginSelected: (OriginFilter) -> Unit = {},
  val onEnabledSelected: (EnabledFilter) -> Unit = {},
  val onSortSelected: (PackageSort) -> Unit = {},
  val onClearFilters: () -> Unit = {},
  val onPackageOpened: (String) -> Unit = {},
)
