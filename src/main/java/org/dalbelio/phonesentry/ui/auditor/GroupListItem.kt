/*
 * Returns a lazy-list item lambda that draws the item at each index as a GroupCard, passing the
 * Ready state's revoke flag and handler.
 */
package org.dalbelio.phonesentry.ui.auditor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.dalbelio.phonesentry.model.auditor.PermissionGroupHolders

private fun GroupListItem(
    items: List<Any?>,
    state: PermissionAuditUiState.Ready,
    actions: PermissionAuditActions,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index] as PermissionGroupHolders

    GroupCard(
        group,
        state.canRevoke,
        actions.onRequestRevoke,
    )
}
