package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dalbelio.phonesentry.ui.update.onVariant

/** A second, separate provider of the on-variant tint. */
val AvailabilityOnVariantTintAlt: @Composable () -> Color = {
    onVariant()
}
