package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dalbelio.phonesentry.ui.update.error

/** The error tint of an unsupported type, a provider separate from [BlockedByInstallMethodTint]. */
val UnsupportedTint: @Composable () -> Color = { error() }
