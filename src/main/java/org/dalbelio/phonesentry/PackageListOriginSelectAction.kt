/*
 * Forwards the chosen OriginFilter unchanged to onOriginSelected; this wrapper keeps no filter
 * state of its own.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.inventory.OriginFilter
import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

/** Origin filter select. */
class PackageListOriginSelectAction(private val viewModel: PackageListViewModel) {
    operator fun invoke(filter: OriginFilter) = viewModel.onOriginSelected(filter)
}
