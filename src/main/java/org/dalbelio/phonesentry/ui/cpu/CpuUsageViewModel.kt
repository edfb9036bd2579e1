/*
 * Runs the CPU-usage screen by holding one UI state flow, allowing sampling only when privilege is
 * Ready and the sampler can sample, and turning each timed sample into per-app rows. sample()
 * marks the state SAMPLING, waits for the sampler, then reduce() maps the result to a phase and
 * records analytics. refresh() moves the phase to or from NEEDS_SHIZUKU as availability changes.
 * The factory builds the view model from its four dependencies.
 */
package org.dalbelio.phonesentry.ui.cpu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.model.cpu.PerAppCpuAggregator
import org.dalbelio.phonesentry.privileged.CpuSampleResult
import org.dalbelio.phonesentry.privileged.CpuUsageSampler
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.privileged.UidPackageResolver

/**
 * On-demand CPU-usage sampler. The user picks a window, taps "Sample", and we take one
 * [CpuUsageSampler.sample]. Per-uid samples are mapped to packages via [resolver] and
 * aggregated across each app's processes.
 */
class CpuUsageViewModel(
    private val sampler: CpuUsageSampler,
    private val resolver: UidPackageResolver,
    private val privilegeState: StateFlow<PrivilegeState>,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {

    private val _state = MutableStateFlow(CpuUsageUiState())
    val state: StateFlow<CpuUsageUiState> = _state.asStateFlow()

    /**
     * Both checks must pass. A Ready privilege state alone is not enough if the sampler reports it
     * cannot sample.
     */
    fun canSample(): Boolean = privilegeState.value is PrivilegeState.Ready && sampler.canSample()

    /** Reconcile state with current availability. */
    fun refresh() {
        val phase = _state.value.phase
        // A LOADED screen keeps its rows even after access is lost. Any other phase switches to
        // NEEDS_SHIZUKU.
        if (!canSample() && phase != CpuUsagePhase.LOADED) {
            _state.value = _state.value.copy(phase = CpuUsagePhase.NEEDS_SHIZUKU)
        } else if (canSample() && phase == CpuUsagePhase.NEEDS_SHIZUKU) {
            // Only NEEDS_SHIZUKU is lifted back to IDLE. An ERROR phase stays until the next
            // sample.
            _state.value = _state.value.copy(phase = CpuUsagePhase.IDLE)
        }
    }

    fun onIntervalSelected(intervalMillis: Long) {
        _state.value = _state.value.copy(selectedIntervalMillis = intervalMillis)
    }

    /** Take one windowed sample and (re)render. No-op while already sampling. */
    fun sample() {
        val current = _state.value
        // This guard stops a second tap from starting an overlapping sample.
        if (current.isSampling) return
        // The interval is read before launch, so picking a new interval during a sample does not
        // change the running one.
        val intervalMillis = current.selectedIntervalMillis
        viewModelScope.launch {
            _state.value = _state.value.copy(phase = CpuUsagePhase.SAMPLING, errorReason = null)
            val result = sampler.sample(intervalMillis)
            // reduce works from the latest state, not from current, so an interval picked during
            // sampling is kept.
            _state.value = reduce(_state.value, result)
        }
    }

    private suspend fun reduce(prev: CpuUsageUiState, result: CpuSampleResult): CpuUsageUiState =
        when (result) {
            is CpuSampleResult.NeedsShizuku -> {
                analytics.cpuSampleUnavailable(REASON_NEEDS_SHIZUKU)
                prev.copy(phase = CpuUsagePhase.NEEDS_SHIZUKU, errorReason = null)
            }
            is CpuSampleResult.Unavailable -> {
                analytics.cpuSampleUnavailable(result.reason)
                prev.copy(phase = CpuUsagePhase.ERROR, errorReason = result.reason)
            }
            is CpuSampleResult.Success -> {
                // Aggregation and uid resolution run on Dispatchers.Default, off the main thread.
                val aggregated = withContext(Dispatchers.Default) {
                    PerAppCpuAggregator.aggregate(result.usages) { uid -> resolver.resolve(uid) }
                }
                // This logs the raw process count and the number of aggregated app rows.
                analytics.cpuSampleTaken(result.sampledProcessCount, aggregated.size)
                prev.copy(
                    phase = CpuUsagePhase.LOADED,
                    rows = aggregated,
                    sampledProcessCount = result.sampledProcessCount,
                    elapsedMillis = result.elapsedMillis,
                    errorReason = null,
                )
            }
        }

    companion object {
        /**
         * NeedsShizuku has no reason field, so this constant supplies the analytics reason.
         */
        private const val REASON_NEEDS_SHIZUKU = "needs_shizuku"

        fun factory(
            sampler: CpuUsageSampler,
            resolver: UidPackageResolver,
            privilegeState: StateFlow<PrivilegeState>,
            analytics: AnalyticsRecorder,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory returns a CpuUsageViewModel whatever modelClass is asked for, so the
            // cast is unchecked.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CpuUsageViewModel(sampler, resolver, privilegeState, analytics) as T
        }
    }
}
