/*
 * Wraps onVariant() as an AvailabilityVisual tint; NeedsSmsRoleTint makes the same call.
 */
package org.dalbelio.phonesentry.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dalbelio.phonesentry.ui.update.onVariant

val NeedsPermissionTint: @Composable () -> Color = {
    onVariant()
}
