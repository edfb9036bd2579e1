package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Toggles the selection of a package in the disable plan. */
class DisablePlanToggleSelectAction(private val viewModel: DisablePlanViewModel) {
    /**
     * The package name is passed on unchanged; nothing is checked here.
     */
    operator fun invoke(packageName: String) = viewModel.onToggleSelect(packageName)
}
