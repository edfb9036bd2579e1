package org.dalbelio.phonesentry.ui.shizuku

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and tint for one Shizuku state; the tint is resolved during composition.
 */
internal class StateVisual(
    val icon: ImageVector,
    val tintProvider: @Composable () -> Color,
)
