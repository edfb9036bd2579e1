/*
 * Supplies fixed content for the model screen, with every string taken from
 * ModelManagementContent, so wording changes belong there and not here. Each value's receiver says
 * where it fits: ColumnScope for a card's content slot, RowScope for a button's.
 */
package org.dalbelio.phonesentry.ui.advisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached composable lambdas for the AI advisor model screen: the recommendation card body and the
 * labels of the import and remove buttons.
 */
internal object ModelManagementScreenLambdas {

    /**
     * Built once with the object and reused, so every caller gets the same lambda instance. The
     * footprint line uses the main onSurface colour and the advisory note the muted
     * onSurfaceVariant, so the size and memory facts read first.
     */
    val recommendationCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(PAD),
            verticalArrangement = Arrangement.spacedBy(LINE),
        ) {
            // Both lines use bodySmall, so only their colour separates them. LINE sets the gap
            // between them, and PAD insets the whole column.
            Text(
                text = ModelManagementContent.FOOTPRINT,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
            // Placed second, so the note reads after the footprint it qualifies.
            Text(
                text = ModelManagementContent.NOTE,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The RowScope receiver matches the content slot of a Material3 button, so this can be passed
     * straight in as the button's label.
     */
    val importButtonLabel: @Composable RowScope.() -> Unit = {
        Text(ModelManagementContent.IMPORT_BUTTON)
    }

    /**
     * Has the same shape as importButtonLabel, so it drops into a button's content slot the same
     * way.
     */
    val removeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(ModelManagementContent.REMOVE_BUTTON)
    }
}
