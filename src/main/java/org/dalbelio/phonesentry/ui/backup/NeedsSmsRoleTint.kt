package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dalbelio.phonesentry.ui.update.onVariant

/** The on-variant tint of a type that needs the SMS role, a provider separate from [NeedsPermissionTint]. */
val NeedsSmsRoleTint: @Composable () -> Color = {
    onVariant()
}
