/*
 * Composable getter for the theme's error color, so it can only be called from composable code.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ErrorVerdictColor: @Composable () -> Color = { MaterialTheme.colorScheme.error }
