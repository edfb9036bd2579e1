package org.dalbelio.phonesentry.ui.disable

/**
 * Every callback wired through the staged disable flow. Callers pass the ones they handle and leave
 * the rest as no-op defaults:
 *  - selection: [onToggleSelect], [onToggleAck];
 *  - typed confirmation: [onOpenApplyDialog], [onDismissDialog],
 *    [onTypedConfirmationChanged], [onConfirmApply];
 *  - Shizuku / keep / undo: [onOpenShizuku], [onKeep], [onUndo].
 */
data class DisableActions(
    val onToggleSelect: (String) -> Unit = {},
    val onToggleAck: (String) -> Unit = {},
    val onOpenApplyDialog: () -> Unit = {},
    val onDismissDialog: () -> Unit = {},
    val onTypedConfirmationChanged: (String) -> Unit = {},
    val onConfirmApply: () -> Unit = {},
    val onOpenShizuku: () -> Unit = {},
    val onKeep: () -> Unit = {},
    val onUndo: () -> Unit = {},
)
