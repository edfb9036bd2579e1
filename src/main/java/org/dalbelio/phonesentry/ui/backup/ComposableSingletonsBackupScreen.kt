package org.dalbelio.phonesentry.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable-lambda slots used inside [BackupScreen]'s buttons and dialog,
 * one singleton per call site.
 */
internal object ComposableSingletonsBackupScreen {
    @JvmField
    internal val lambda1643119014: @Composable RowScope.() -> Unit = { Text("Back up...") }

    @JvmField
    internal val lambda1854399580: @Composable RowScope.() -> Unit = { Text("Cancel") }

    @JvmField
    internal val lambda933595085: @Composable RowScope.() -> Unit = { Text("Grant permission") }

    @JvmField
    internal val lambda614560228: @Composable RowScope.() -> Unit = { Text("Make default SMS app") }

    @JvmField
    internal val lambda489847140: @Composable RowScope.() -> Unit = { Text("Restore...") }

    @JvmField
    internal val lambda166912398: @Composable RowScope.() -> Unit = { Text("Done") }

    @JvmField
    internal val lambda961238069: @Composable RowScope.() -> Unit = { Text("Restore selected") }

    /**
     * No RowScope receiver here, unlike the button labels; text colour is set explicitly to
     * onSurface.
     */
    @JvmField
    internal val lambda160075063: @Composable () -> Unit = {
        Text("Restore from this backup?", color = MaterialTheme.colorScheme.onSurface)
    }
}
