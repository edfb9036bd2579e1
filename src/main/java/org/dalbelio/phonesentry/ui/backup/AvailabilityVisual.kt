package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs an availability-derived status icon with the theme color that
 * tints it.
 */
class AvailabilityVisual(
    val icon: ImageVector,
    val tint: @Composable () -> Color,
)
