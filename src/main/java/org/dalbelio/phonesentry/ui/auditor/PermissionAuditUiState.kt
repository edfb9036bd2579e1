/*
 * Models the permission audit screen as one of three states: Loading with progress counts, Failed
 * with a message, or Ready with both list views, counts and revoke status.
 */
package org.dalbelio.phonesentry.ui.auditor

import org.dalbelio.phonesentry.model.auditor.AppPermissionSummary
import org.dalbelio.phonesentry.model.auditor.PermissionGroupHolders

sealed interface PermissionAuditUiState {
    data class Loading(
        val done: Int = 0,
        val total: Int = 0,
    ) : PermissionAuditUiState {
        /**
         * Null when total is zero or negative, so it never divides by zero; for example, done 3
         * and total 12 give 0.25.
         */
        val fraction: Float?
            get() = if (total > 0) done.toFloat() / total else null
    }

    data class Failed(val message: String) : PermissionAuditUiState

    data class Ready(
        val viewMode: AuditViewMode,
        val byApp: List<AppPermissionSummary>,
        val byPermission: List<PermissionGroupHolders>,
        val appCount: Int,
        val surprisingCount: Int,
        val canRevoke: Boolean,
        /** Revoke awaiting confirmation, if any. */
        val pendingRevoke: RevokeRequest? = null,
        /** True while a revoke is in progress. */
        val revoking: Boolean = false,
        /** Text describing the last result, if any. */
        val lastResult: String? = null,
    ) : PermissionAuditUiState
}
