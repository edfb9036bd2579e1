/*
 * Runs the backup and restore screen by keeping one state flow and moving it through phases: Idle
 * to BackingUp to BackupDone, or RestorePreview to Restoring to RestoreDone. refresh builds one
 * row per data type from the inspector's snapshot, and the user can toggle rows on and off.
 * runBackup and confirmRestore pass the state's selected types to the managers. confirmRestore
 * only proceeds after previewRestore has stored a folder. cancelRestore and dismissResult go back
 * to Idle and rebuild the rows.
 */
package org.dalbelio.phonesentry.ui.backup

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.backup.Availability
import org.dalbelio.phonesentry.backup.BackupAvailability
import org.dalbelio.phonesentry.backup.BackupInspector
import org.dalbelio.phonesentry.backup.BackupManager
import org.dalbelio.phonesentry.backup.RestoreManager
import org.dalbelio.phonesentry.backup.model.BackupDataType

class BackupViewModel(
    private val inspector: BackupInspector,
    private val backupManager: BackupManager,
    private val restoreManager: RestoreManager,
) : ViewModel() {
    private val _state = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val snapshot = inspector.snapshot()
            val counts = inspector.counts(snapshot)
            val prev = _state.value
            val rows = BackupDataType.entries.map { t ->
                val avail = BackupAvailability.forType(t, snapshot)
                TypeRow(
                    type = t,
                    count = counts[t] ?: -1,
                    availability = avail,
                    // Earlier choices are kept, but an unavailable type is never included.
                    included = avail is Availability.Available &&
                        (prev.rows.firstOrNull { it.type == t }?.included ?: true),
                )
            }
            // Only the rows are replaced, so the phase and any results stay as they are.
            _state.update { it.copy(rows = rows) }
        }
    }

    fun onToggleType(type: BackupDataType) {
        _state.update { s ->
            s.copy(rows = s.rows.map {
                // Only the matching row flips, and only while it is available, so an unavailable
                // type cannot be switched on.
                if (it.type == type && it.available)
                    it.copy(included = !it.included) else it
            })
        }
    }

    fun runBackup(treeUri: Uri) {
        val types = _state.value.selected
        // With nothing selected it returns without changing the phase or starting work.
        if (types.isEmpty()) return
        // The phase is set before launching, so the UI shows BackingUp before the manager call
        // returns.
        _state.update { it.copy(phase = BackupPhase.BackingUp) }
        viewModelScope.launch {
            val result = backupManager.run(treeUri, types)
            _state.update { it.copy(phase = BackupPhase.BackupDone, backupResult = result) }
        }
    }

    fun previewRestore(folderUri: Uri) {
        // If the preview comes back null, the phase drops back to Idle and no folder is stored, so
        // confirmRestore stays a no-op.
        _state.update { it.copy(phase = BackupPhase.RestorePreview) }
        viewModelScope.launch {
            val preview = restoreManager.preview(folderUri)
            if (preview == null) {
                _state.update { it.copy(phase = BackupPhase.Idle) }
            } else {
                _state.update {
                    it.copy(
                        rows = it.rows.map { row ->
                            row.copy(included = row.type in preview.availableTypes)
                        },
                        phase = BackupPhase.RestorePreview,
                        restorePreview = preview,
                        pendingRestoreFolder = folderUri,
                    )
                }
            }
        }
    }

    fun confirmRestore() {
        // Without a folder from a successful preview, it returns without doing anything.
        val folder = _state.value.pendingRestoreFolder ?: return
        val types = _state.value.selected
        _state.update { it.copy(phase = BackupPhase.Restoring) }
        viewModelScope.launch {
            val result = restoreManager.restore(folder, types)
            _state.update {
                it.copy(
                    phase = BackupPhase.RestoreDone,
                    restoreResult = result,
                    pendingRestoreFolder = null,
                )
            }
        }
    }

    fun cancelRestore() {
        _state.update { it.copy(phase = BackupPhase.Idle, restorePreview = null, pendingRestoreFolder = null) }
        // The rows are rebuilt from a fresh snapshot, and each available type keeps its current
        // inclusion.
        refresh()
    }

    fun dismissResult() {
        _state.update { it.copy(phase = BackupPhase.Idle, backupResult = null, restoreResult = null, restorePreview = null) }
        refresh()
    }

    companion object {
        fun factory(
            inspector: BackupInspector,
            backupManager: BackupManager,
            restoreManager: RestoreManager,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked, so this factory returns a BackupViewModel whatever modelClass
            // asks for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BackupViewModel(inspector, backupManager, restoreManager) as T
        }
    }
}
