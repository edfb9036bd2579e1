package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Open the confirmation dialog before applying the plan. */
class DisablePlanOpenApplyDialogAction(private val viewModel: DisablePlanViewModel) {
    /**
     * Not suspending; opening the dialog does no checks at this level.
     */
    operator fun invoke() = viewModel.onOpenApplyDialog()
}
