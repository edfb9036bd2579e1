package org.dalbelio.phonesentry.ui.auditor

import org.dalbelio.phonesentry.model.auditor.PermissionGroup

/**
 * Bundle of the permission auditor's actions, so the screen depends on one focused type rather
 * than a long list of loose lambdas, and a preview or test can pass inert defaults.
 */
data class PermissionAuditActions(
    val onViewModeSelected: (AuditViewMode) -> Unit = {},
    /** Open the confirmation dialog for a grant, naming the target app. */
    val onRequestRevoke: (packageName: String, appLabel: String, group: PermissionGroup) -> Unit =
        { _, _, _ -> },
    val onConfirmRevoke: () -> Unit = {},
    val onDismissRevoke: () -> Unit = {},
    val onClearResult: () -> Unit = {},
)
