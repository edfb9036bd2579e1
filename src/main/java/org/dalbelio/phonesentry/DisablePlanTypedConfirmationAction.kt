/*
 * Passes each new text value unchanged to the view-model's onTypedConfirmationChanged and returns
 * its result.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel

/** Update the typed-confirmation text. */
class DisablePlanTypedConfirmationAction(private val viewModel: DisablePlanViewModel) {
    operator fun invoke(text: String) = viewModel.onTypedConfirmationChanged(text)
}
