package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Toggles the acknowledgement for a package in the disable plan. */
class DisablePlanToggleAckAction(private val viewModel: DisablePlanViewModel) {
    /**
     * The package name is passed on unchanged; nothing is checked here.
     */
    operator fun invoke(packageName: String) = viewModel.onToggleAck(packageName)
}
