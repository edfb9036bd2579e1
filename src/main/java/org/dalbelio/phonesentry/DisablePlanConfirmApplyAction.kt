/*
 * Forwards each invocation straight to the view-model's onConfirmApply and returns whatever that
 * call returns.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Confirm applying the plan. */
class DisablePlanConfirmApplyAction(private val viewModel: DisablePlanViewModel) {
    operator fun invoke() = viewModel.onConfirmApply()
}
