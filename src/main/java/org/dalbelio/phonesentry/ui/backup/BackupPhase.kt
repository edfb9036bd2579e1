package org.dalbelio.phonesentry.ui.backup

/** Lifecycle of an in-flight operation; drives which button/state the screen shows. */
enum class BackupPhase {
    /**
     * Backup and restore each pass through their own phases; restore adds a preview first.
     */
    Idle,
    BackingUp,
    BackupDone,
    RestorePreview,
    Restoring,
    RestoreDone,
}
