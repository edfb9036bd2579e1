/*
 * Hands every query string, including an empty one, unchanged to the view-model's onSearchChanged.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

/** Search text change. */
class PackageListSearchAction(private val viewModel: PackageListViewModel) {
    operator fun invoke(query: String) = viewModel.onSearchChanged(query)
}
