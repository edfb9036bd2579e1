package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dalbelio.phonesentry.ui.update.error

/** A second, separate provider of the error tint, mirroring [AvailabilityOnVariantTintAlt]. */
val AvailabilityErrorTintAlt: @Composable () -> Color = { error() }
