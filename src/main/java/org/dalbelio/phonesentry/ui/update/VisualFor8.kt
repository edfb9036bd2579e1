package org.dalbelio.phonesentry.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Colour lambda used by visualFor.
internal val VisualFor8: @Composable () -> Color = {
    primary()
}
