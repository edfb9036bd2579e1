package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Delegates to the view-model's `onUndo()`. */
class DisablePlanUndoAction(private val viewModel: DisablePlanViewModel) {
    /**
     * Not suspending; takes no arguments and does no checks before delegating.
     */
    operator fun invoke() = viewModel.onUndo()
}
