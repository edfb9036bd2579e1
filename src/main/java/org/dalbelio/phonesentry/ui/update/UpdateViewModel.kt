package org.dalbelio.phonesentry.ui.update

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.update.UpdateCheckOutcome
import org.dalbelio.phonesentry.update.UpdateManager

/**
 * ViewModel for the Update screen.
 *
 * Flow: [checkForUpdates] → optional [reviewNotes] → [startDownload] → verification inside
 * [UpdateManager.prepareInstall] → [install] (an explicit confirm is required even once the
 * download has verified). A verification failure ends the attempt in [UpdatePhase.Refused].
 */
class UpdateViewModel(
    private val manager: UpdateManager,
    private val installedVersionCode: Int,
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    private var downloadJob: Job? = null

    /** Checks whether a newer release exists. */
    fun checkForUpdates() {
        // A second tap while a check is running is ignored, so only one check coroutine writes the
        // result. Starting a check cancels any running download and replaces the whole state, which
        // drops any previous manifest and progress.
        if (_state.value.phase == UpdatePhase.Checking) return
        downloadJob?.cancel()
        _state.value = UpdateUiState(phase = UpdatePhase.Checking)
        viewModelScope.launch {
            val newState = when (val outcome = manager.check(installedVersionCode)) {
                is UpdateCheckOutcome.UpdateAvailable ->
                    UpdateUiState(phase = UpdatePhase.Available, manifest = outcome.manifest)
                UpdateCheckOutcome.UpToDate -> UpdateUiState(phase = UpdatePhase.UpToDate)
                UpdateCheckOutcome.Offline -> UpdateUiState(phase = UpdatePhase.Offline)
                UpdateCheckOutcome.Failed -> UpdateUiState(phase = UpdatePhase.Error)
            }
            _state.value = newState
        }
    }

    /** Opens the release-notes dialog. */
    fun reviewNotes() {
        val current = _state.value
        if (current.manifest == null) return
        _state.update { it.copy(phase = UpdatePhase.NotesDialog) }
    }

    /** Closes the release-notes dialog back to the available card. */
    fun dismissNotes() {
        // Without a manifest the state is left unchanged rather than showing an empty Available
        // card.
        _state.update { if (it.manifest != null) it.copy(phase = UpdatePhase.Available) else it }
    }

    /** Starts downloading the available update, leading to verification. */
    fun startDownload() {
        val manifest = _state.value.manifest ?: return
        // Any earlier download is cancelled first so that two jobs never interleave progress
        // updates or final states.
        downloadJob?.cancel()
        _state.value = UpdateUiState(
            phase = UpdatePhase.Downloading,
            manifest = manifest,
            downloadedBytes = 0L,
            totalBytes = -1L,
        )
        downloadJob = viewModelScope.launch {
            // The progress callback uses update with copy, so it changes only the byte counters
            // and leaves the phase and manifest as they are.
            val result = manager.prepareInstall(manifest) { downloaded, total ->
                _state.update { it.copy(downloadedBytes = downloaded, totalBytes = total) }
            }
            // The final state is built fresh, so the byte counters go back to their defaults (0
            // and -1) once the download ends.
            _state.value = when (result) {
                is UpdateManager.PrepareResult.Ready -> UpdateUiState(
                    phase = UpdatePhase.ReadyToInstall(result.prepared),
                    manifest = manifest,
                )
                is UpdateManager.PrepareResult.VerificationFailed -> UpdateUiState(
                    phase = UpdatePhase.Refused(result.reason),
                    manifest = manifest,
                )
                // A download failure also ends in Refused, but with a null reason, which sets it
                // apart from a verification failure that carries its reason.
                UpdateManager.PrepareResult.DownloadFailed -> UpdateUiState(
                    phase = UpdatePhase.Refused(null),
                    manifest = manifest,
                )
            }
        }
    }

    /** Cancels an in-progress download, returning to the available card. */
    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        val manifest = _state.value.manifest
        // Without a manifest there is no available card to go back to, so the state falls back to
        // Idle.
        _state.value = if (manifest != null) {
            UpdateUiState(phase = UpdatePhase.Available, manifest = manifest)
        } else {
            UpdateUiState(phase = UpdatePhase.Idle)
        }
    }

    /**
     * The final explicit install confirm. Only acts while the state is [UpdatePhase.ReadyToInstall].
     */
    fun install() {
        val current = _state.value
        // The safe cast yields null for every other phase, so a stray confirm does nothing.
        val ready = current.phase as? UpdatePhase.ReadyToInstall ?: return
        if (!manager.canInstall()) {
            // The "Install unknown apps" grant is missing; ask the user for it.
            _state.update { it.copy(phase = UpdatePhase.NeedsInstallPermission) }
        } else if (manager.launchInstall(ready.prepared)) {
            _state.update { it.copy(phase = UpdatePhase.InstallLaunched) }
        }
        // If launchInstall() returns false, the state stays ReadyToInstall so the confirm can be retried.
    }

    /** Builds the "Install unknown apps" system-settings intent for the permission prompt. */
    fun unknownSourcesIntent(): Intent = manager.unknownSourcesIntent()

    override fun onCleared() {
        downloadJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Factory for `viewModel(factory = UpdateViewModel.factory(manager, versionCode))`.
         */
        fun factory(manager: UpdateManager, installedVersionCode: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because modelClass is never inspected; this factory always
                // creates an UpdateViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    UpdateViewModel(manager, installedVersionCode) as T
            }
    }
}
