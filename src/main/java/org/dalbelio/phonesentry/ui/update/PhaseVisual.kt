package org.dalbelio.phonesentry.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon and color that signal an update phase.
 */
internal class PhaseVisual(
  val icon: ImageVector,
  val tint: @Composable () -> Color,
)
