/*
 * Draws the log row for the entry at the given index. The label comes from the view model, which
 * resolves the entry's uid each time this item composes.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.dalbelio.phonesentry.netcapture.ConnectionLogEntry

// Lazy list item showing one connection log entry.
@Composable
internal fun LazyItemScope.ConnectionLogItemContent(
    items: List<ConnectionLogEntry>,
    viewModel: FirewallViewModel,
    index: Int,
) {
    val e: ConnectionLogEntry = items[index]
    LogRow(
        entry = e,
        label = viewModel.labelForUid(e.uid),
    )
}
