/*
 * Returns a lazy-list item lambda that draws the item at each index as an AppCard, passing the
 * Ready state's revoke flag and handler.
 */
package org.dalbelio.phonesentry.ui.auditor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.dalbelio.phonesentry.model.auditor.AppPermissionSummary

private fun AppListItem(
    items: List<Any?>,
    state: PermissionAuditUiState.Ready,
    actions: PermissionAuditActions,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val summary = items[index] as AppPermissionSummary

    AppCard(
        summary,
        state.canRevoke,
        actions.onRequestRevoke,
    )
}
