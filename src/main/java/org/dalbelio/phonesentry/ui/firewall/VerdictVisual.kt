package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Shared icon + text (and a tint resolved at composition time for theme color access). */
internal class VerdictVisual(
    val icon: ImageVector,
    val text: String,
    val tint: @Composable () -> Color,
)
