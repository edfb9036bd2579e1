package org.dalbelio.phonesentry.ui.bootdiff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.dalbelio.phonesentry.data.AnalyticsRecorder

/**
 * The boot-to-diff dashboard. It owns the snapshot lifecycle:
 *
 * ```
 * init / refresh  ->  Ready(diff, lastSnapshotAt, currentPackages)   // diff vs the stored snapshot
 * onTakeSnapshot  ->  saves the current set, then recomputes the diff
 * ```
 *
 * Each successful refresh reports the resulting counts (re-enabled, added, removed) to the
 * [AnalyticsRecorder].
 *
 * Build it through [factory], which injects the [BootDiffRepository] and [AnalyticsRecorder].
 */
class BootDiffViewModel(
    private val repository: BootDiffRepository,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {
    /**
     * Starts in Loading, so collectors see that value until the first read from init finishes.
     */
    private val _state = MutableStateFlow<BootDiffUiState>(BootDiffUiState.Loading)

    /** The dashboard state; collect this from the Compose UI. */
    val state: StateFlow<BootDiffUiState> = _state.asStateFlow()

    // The in-flight read; while it is active, further refreshes are ignored.
    private var job: Job? = null

    init {
        // The first read starts on construction, so the UI does not need to call refresh().
        refresh()
    }

    /** (Re)reads the diff against the stored snapshot. */
    fun refresh() {
        // Ignore a refresh while a read is already running — keeps re-entrancy tame.
        if (job?.isActive == true) return
        // Overwrites any Ready state, including its snapshotJustTaken flag, until this read finishes.
        _state.value = BootDiffUiState.Loading
        // Stored so the guard above can tell that this read is still active.
        job = viewModelScope.launch {
            runCatching { repository.computeDiff() }
                .onSuccess { result ->
                    analytics.bootDiffViewed(
                        reEnabled = result.diff.reEnabled.size,
                        added = result.diff.added.size,
                        removed = result.diff.removed.size,
                    )
                    _state.value = BootDiffUiState.Ready(
                        diff = result.diff,
                        lastSnapshotAt = result.lastSnapshotAt,
                        currentPackageCount = result.currentPackageCount,
                    )
                }
                .onFailure { error ->
                    _state.value = BootDiffUiState.Failed(
                        error.message ?: "The package set could not be read.",
                    )
                }
        }
    }

    /** Saves the current installed set as the new baseline, then refreshes the diff. */
    fun onTakeSnapshot() {
        // Ignore taps while a snapshot is already saving.
        if ((_state.value as? BootDiffUiState.Ready)?.snapshotInProgress == true) return
        (_state.value as? BootDiffUiState.Ready)
            ?.let { _state.value = it.copy(snapshotInProgress = true) }
        viewModelScope.launch {
            // A failure in either step replaces the Ready state with Failed, which also clears
            // snapshotInProgress.
            runCatching {
                // Saved first, so the diff computed next compares against this new baseline.
                repository.takeSnapshot()
                repository.computeDiff()
            }
                .onSuccess { result ->
                    _state.value = BootDiffUiState.Ready(
                        diff = result.diff,
                        lastSnapshotAt = result.lastSnapshotAt,
                        currentPackageCount = result.currentPackageCount,
                        snapshotJustTaken = true,
                    )
                }
                .onFailure { error ->
                    _state.value = BootDiffUiState.Failed(
                        error.message ?: "The snapshot could not be saved.",
                    )
                }
        }
    }

    companion object {
        /**
         * Builds a [ViewModelProvider.Factory] that injects the [BootDiffRepository] and
         * [AnalyticsRecorder].
         */
        fun factory(
            repository: BootDiffRepository,
            analytics: AnalyticsRecorder,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // BootDiffViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BootDiffViewModel(repository, analytics) as T
        }
    }
}
