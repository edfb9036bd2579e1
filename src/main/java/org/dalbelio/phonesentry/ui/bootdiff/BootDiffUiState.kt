/*
 * Models the diff screen as exactly one of three states: loading, ready with a diff and snapshot
 * details (both flags default to false), or failed with a message.
 */
package org.dalbelio.phonesentry.ui.bootdiff

import org.dalbelio.phonesentry.model.bootdiff.SnapshotDiff

/** Everything needed to render the boot/update diff screen. */
sealed interface BootDiffUiState {
    data object Loading : BootDiffUiState

    data class Ready(
        val diff: SnapshotDiff,
        val lastSnapshotAt: Long?,
        val currentPackageCount: Int,
        val snapshotInProgress: Boolean = false,
        val snapshotJustTaken: Boolean = false,
    ) : BootDiffUiState

    data class Failed(
        val message: String,
    ) : BootDiffUiState
}
