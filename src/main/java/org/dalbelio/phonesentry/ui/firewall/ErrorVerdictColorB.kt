/*
 * Same theme error color as ErrorVerdictColor, and likewise callable only from composable code.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ErrorVerdictColorB: @Composable () -> Color = { MaterialTheme.colorScheme.error }
