package org.dalbelio.phonesentry.ui.backup

import org.dalbelio.phonesentry.backup.model.BackupDataType

/** Screen callbacks; each one defaults to a no-op. */
@Suppress("EmptyFunctionBlock")
data class BackupActions(
    val onToggleType: (BackupDataType) -> Unit = {},
    val onBackup: () -> Unit = {},
    val onRestore: () -> Unit = {},
    val onGrant: (List<String>) -> Unit = {},
    val onRequestSmsRole: () -> Unit = {},
    val onConfirmRestore: () -> Unit = {},
    val onCancelRestore: () -> Unit = {},
    val onDismissResult: () -> Unit = {},
)
