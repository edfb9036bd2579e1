/*
 * Draws the row at a given index of items as a PackageListRow whose open action passes that row's
 * package name to actions.
 */
package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.dalbelio.phonesentry.inventory.PackageRow

private class ReadyStateItemContent(
    private val items: List<PackageRow>,
    private val actions: PackageListActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Keyed on actions and row, so the same click lambda is reused across recompositions until
        // either of them changes.
        val open = remember(actions, row) { { actions.onPackageOpened(row.packageName) } }
        PackageListRow(row = row, onOpen = open)
    }
}
