package org.dalbelio.phonesentry.ui.shizuku

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Muted footnote stating that the Shizuku status screen only reports and reads.
 */
internal val readOnlyNoteText: @Composable () -> Unit = {
    Text(
        ShizukuStatusContent.READ_ONLY_NOTE,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
