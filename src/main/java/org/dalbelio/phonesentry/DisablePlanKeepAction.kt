package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Delegates to the view-model's `onKeep()`. */
class DisablePlanKeepAction(private val viewModel: DisablePlanViewModel) {
    /**
     * Not suspending; takes no arguments and returns the view-model's result unchanged.
     */
    operator fun invoke() = viewModel.onKeep()
}
