/*
 * Gathers the fixed parts of the permission audit screen: list items, tab and button labels,
 * status-chip icons and labels, and the revoke dialog's title. The strings are written inline, so
 * wording is edited in this file. The screen description and the Shizuku card both speak of
 * Shizuku, so a change to that wording touches more than one value. shizukuNoteItem wraps
 * ShizukuNote so that it can sit in a lazy list. Padding and icon size come from
 * CARD_INNER_PADDING and CHIP_ICON_SIZE in the same package.
 */
package org.dalbelio.phonesentry.ui.auditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Composable lambdas of [PermissionAuditScreen] that capture nothing, created
 * once and shared across recompositions.
 */
internal object PermissionAuditScreenLambdas {
    /**
     * Marking this as a heading lets screen-reader users jump to it through heading navigation.
     */
    internal val screenTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Permission auditor",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
    }
    /**
     * Keep this wording in step with the Shizuku note card text.
     */
    internal val screenDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Which apps hold sensitive permissions right now. Reading" +
                " this needs no special access; revoking a permission needs" +
                " Shizuku.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item.
     */
    internal val shizukuNoteItem: @Composable LazyItemScope.() -> Unit = {
        ShizukuNote()
    }
    /**
     * The empty-list line, styled like screenDescription so that both read as secondary text under
     * the title.
     */
    internal val noPermissionsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No app on this device holds a sensitive permission.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * Tab labels have no receiver because a Material3 Tab's text slot is a plain composable;
     * byPermissionTabLabel below is the same.
     */
    internal val byAppTabLabel: @Composable () -> Unit = {
        Text("By app")
    }
    internal val byPermissionTabLabel: @Composable () -> Unit = {
        Text("By permission")
    }
    /**
     * UI tests can find this note by its test tag, so renaming the tag string breaks any lookup
     * keyed on it.
     */
    internal val shizukuNoteCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Connect Shizuku to revoke a permission. Until then this" +
                " screen is read-only (audit only).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .padding(CARD_INNER_PADDING)
                .testTag("pbwc:auditor-shizuku-note"),
        )
    }
    /**
     * Each value's receiver type must match the slot it fills: RowScope here, and no receiver for
     * the tab labels.
     */
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    /**
     * Like okButtonLabel, a plain label for a dialog button.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * The revoke dialog's confirm label; it repeats the verb of revokeDialogTitle so the button
     * answers the question the title asks.
     */
    internal val revokeDialogConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Revoke")
    }
    /**
     * The same "Revoke" text for outlined buttons. It is kept as its own value apart from the
     * dialog label, so either can be reworded alone.
     */
    internal val revokeOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Revoke")
    }
    /**
     * Renders exactly like revokeOutlinedButtonLabel, but changing one does not change the other.
     */
    internal val revokeOutlinedButtonLabel2: @Composable RowScope.() -> Unit = {
        Text("Revoke")
    }
    /**
     * A null contentDescription makes accessibility services skip this icon, so the chip's meaning
     * has to come from its label text.
     */
    internal val disabledIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Block,
            contentDescription = null,
            modifier = Modifier.size(CHIP_ICON_SIZE),
        )
    }
    /**
     * The label half of the Disabled chip; keep it non-empty, because the icon beside it is
     * silent.
     */
    internal val disabledLabel: @Composable () -> Unit = {
        Text("Disabled")
    }
    /**
     * Decorative like disabledIcon; the accompanying label carries the meaning for screen readers.
     */
    internal val unexpectedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(CHIP_ICON_SIZE),
        )
    }
    /**
     * The label half of the Unexpected chip, paired with unexpectedIcon's warning sign.
     */
    internal val unexpectedLabel: @Composable () -> Unit = {
        Text("Unexpected")
    }
    /**
     * Marked as a heading so screen readers announce the dialog title as one.
     */
    internal val revokeDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Revoke this permission?",
            modifier = Modifier.semantics { heading() },
        )
    }
}
