/*
 * Forwards each invocation to the view-model's onDismissDialog, passing no arguments and adding no
 * logic.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Dismiss the dialog. */
class DisablePlanDismissDialogAction(private val viewModel: DisablePlanViewModel) {
    operator fun invoke() = viewModel.onDismissDialog()
}
