/*
 * Holds the fixed button labels and the restore-preview title of the backup screen as composable
 * lambdas in one object, so every composition reuses the same instance for each slot.
 */
package org.dalbelio.phonesentry.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable-lambda slots used inside [BackupScreen]'s buttons and dialog,
 * one singleton per call site.
 */
internal object BackupScreenLambdas {
    @JvmField
    internal val backUpButtonLabel: @Composable RowScope.() -> Unit = { Text("Back up...") }

    @JvmField
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    @JvmField
    internal val grantPermissionButtonLabel: @Composable RowScope.() -> Unit = { Text("Grant permission") }

    @JvmField
    internal val smsRoleButtonLabel: @Composable RowScope.() -> Unit = { Text("Make default SMS app") }

    @JvmField
    internal val restoreButtonLabel: @Composable RowScope.() -> Unit = { Text("Restore...") }

    /**
     * "Done", "Cancel" and the restore labels are separate instances, so each button keeps its own
     * text.
     */
    @JvmField
    internal val doneButtonLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    @JvmField
    internal val restoreSelectedButtonLabel: @Composable RowScope.() -> Unit = { Text("Restore selected") }

    /**
     * No RowScope receiver here, unlike the button labels; text colour is set explicitly to
     * onSurface.
     */
    @JvmField
    internal val restorePreviewTitle: @Composable () -> Unit = {
        Text("Restore from this backup?", color = MaterialTheme.colorScheme.onSurface)
    }
}
