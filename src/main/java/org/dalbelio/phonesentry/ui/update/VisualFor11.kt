package org.dalbelio.phonesentry.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Colour lambda used by visualFor.
internal val VisualFor11: @Composable () -> Color = {
    primary()
}
