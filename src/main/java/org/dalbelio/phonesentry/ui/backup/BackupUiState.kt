package org.dalbelio.phonesentry.ui.backup

import android.net.Uri
import org.dalbelio.phonesentry.backup.BackupManager
import org.dalbelio.phonesentry.backup.RestoreManager
import org.dalbelio.phonesentry.backup.model.BackupDataType

/**
 * Immutable state of the backup screen. The selection getters are recomputed from rows on every
 * read, so they cannot go stale. Rows sharing a type count once in selected, and empty rows select
 * nothing.
 */
data class BackupUiState(
    val rows: List<TypeRow> = emptyList(),
    val phase: BackupPhase = BackupPhase.Idle,
    /** Result of a backup export, if any. */
    val backupResult: BackupManager.BackupResult? = null,
    /** Preview of a picked restore source, if any. */
    val restorePreview: RestoreManager.Preview? = null,
    /** Result of a restore, if any. */
    val restoreResult: RestoreManager.RestoreResult? = null,
    /** A picked restore folder that is still pending. */
    val pendingRestoreFolder: Uri? = null,
) {
    /** The data types of all included rows. */
    val selected: Set<BackupDataType> get() = rows.filter { it.included }.map { it.type }.toSet()

    /** True if at least one row is included. */
    val anySelected: Boolean get() = rows.any { it.included }
}
