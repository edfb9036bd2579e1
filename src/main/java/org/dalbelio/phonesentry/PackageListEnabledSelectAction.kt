/*
 * Forwards the chosen EnabledFilter unchanged to onEnabledSelected; this wrapper keeps no filter
 * state of its own.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.inventory.EnabledFilter
import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

/** Enabled filter select. */
class PackageListEnabledSelectAction(private val viewModel: PackageListViewModel) {
    operator fun invoke(filter: EnabledFilter) = viewModel.onEnabledSelected(filter)
}
