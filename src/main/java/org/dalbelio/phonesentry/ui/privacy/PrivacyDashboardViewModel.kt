package org.dalbelio.phonesentry.ui.privacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.dalbelio.phonesentry.model.auditor.PermissionAuditor
import org.dalbelio.phonesentry.model.privacy.PrivacyAggregation
import org.dalbelio.phonesentry.model.privacy.PrivacyInputs
import org.dalbelio.phonesentry.model.privacy.PrivacyScoreCalculator
import org.dalbelio.phonesentry.model.privacy.scoreBucket
import org.dalbelio.phonesentry.netcapture.AppPolicy
import org.dalbelio.phonesentry.netcapture.FirewallStatus
import org.dalbelio.phonesentry.privileged.PrivilegeState

/**
 * Aggregates the per-signal [PrivacyInputs] for the privacy dashboard by
 * reading live data from existing sources.
 *
 * Sources that fail to read resolve to "unknown" inputs so the score degrades
 * gracefully rather than crashing, and [PrivacyDashboardUiState.Ready.dataUnavailable]
 * is set so the screen can flag it. The VM takes explicit collaborators;
 * [factory] builds it from a [PrivacyDashboardSources].
 */
class PrivacyDashboardViewModel(
    private val sources: PrivacyDashboardSources,
) : ViewModel() {

    private val _state = MutableStateFlow<PrivacyDashboardUiState>(PrivacyDashboardUiState.Loading)
    val state: StateFlow<PrivacyDashboardUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        // Loading starts on construction, so the screen needs no first refresh() call.
        refresh()
    }

    /**
     * Recompute the score.
     * Re-entrancy guarded so fast Retry taps can't race two loads.
     */
    fun refresh() {
        // While a load is running, a second call returns here without resetting the state to
        // Loading, so only one gather runs at a time.
        if (loadJob?.isActive == true) return
        _state.value = PrivacyDashboardUiState.Loading
        loadJob = viewModelScope.launch {
            val (inputs, dataUnavailable) = gather()
            val report = PrivacyScoreCalculator.compute(inputs)
            // Aggregate-only analytics: score bucket + weakest dimension — never specific hosts/apps.
            sources.analytics.privacyDashboardViewed(
                scoreBucket = scoreBucket(report.overall),
                weakestFactor = report.weakest.id.name,
            )
            // Ready is published only after the analytics call returns.
            _state.value = PrivacyDashboardUiState.Ready(report, dataUnavailable)
        }
    }

    /** Returns the input tuple plus a flag for any source that failed to read. */
    private suspend fun gather(): Pair<PrivacyInputs, Boolean> = withContext(Dispatchers.IO) {
        // Any source that throws sets this flag while its input falls back to empty or null.
        var dataUnavailable = false

        // --- Bloat & permissions: from the installed-app inventory. ---
        val apps = try {
            sources.inventory.enumerate()
        } catch (_: Throwable) {
            dataUnavailable = true
            emptyList()
        }
        val userDisabled = PrivacyAggregation.userDisabledBloatCount(apps)
        // apps.isEmpty() => unknown (null) => that dimension renders "unknown".
        val surprising: Int? = if (apps.isEmpty()) {
            null
        } else {
            PermissionAuditor.surprisingCount(PermissionAuditor.byApp(apps))
        }

        // --- Firewall: from the live firewall status + policy Flows. The blocked-host
        //     count is the per-app BLOCK policies plus the cellular-only blocks. ---
        val running = sources.firewall.status.value == FirewallStatus.Running
        val config = sources.firewall.config.value
        // Example: two apps with BLOCK policy plus three cellular-only entries gives 5.
        val blockedHosts = config.perApp.count { it.value == AppPolicy.BLOCK } +
            config.blockOnCellularOnly.size
        val blocklistActive = config.blocklistEnabled

        // --- Backup: freshness from the last backup timestamp. ---
        val lastBackupTs = try {
            sources.lastBackupAtMillis()
        } catch (_: Throwable) {
            dataUnavailable = true
            null
        }
        // Clamped at zero so a clock that reads earlier than the stored timestamp gives age 0, not
        // a negative one; e.g. clock 1000, backup at 1500 gives 0.
        val backupAgeMillis = lastBackupTs?.let { (sources.clock() - it).coerceAtLeast(0L) }

        // --- Stability: re-enabled vehicles since the last baseline run; unknown on the first run. ---
        val reEnabled = try {
            val out = sources.bootDiff.computeDiff()
            // On the first run there is no baseline to compare against, so this reports unknown
            // (null) rather than zero.
            if (out.diff.firstRun) null else out.diff.reEnabled.size
        } catch (_: Throwable) {
            dataUnavailable = true
            null
        }

        val inputs = PrivacyInputs(
            userDisabledBloatCount = userDisabled,
            firewallEnabled = running,
            firewallBlockRuleCount = blockedHosts,
            trackerBlocklistEnabled = blocklistActive,
            surprisingPermissionAppCount = surprising,
            recentBackupAgeMillis = backupAgeMillis,
            pendingReBloatCount = reEnabled,
            shizukuConnected = sources.privilegeState.value is PrivilegeState.Ready,
        )
        inputs to dataUnavailable
    }

    companion object {
        fun factory(sources: PrivacyDashboardSources): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds this view model, so the cast
                // holds only when it is asked for PrivacyDashboardViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PrivacyDashboardViewModel(sources) as T
            }
    }
}
