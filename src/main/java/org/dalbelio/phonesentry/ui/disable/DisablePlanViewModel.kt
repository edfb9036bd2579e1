/*
 * Runs the screen that lets the user pick enabled packages, apply a staged disable through the
 * engine, and then keep or undo it. All screen data lives in one DisablePlanUiState held in a
 * state flow, and every handler changes it only through atomic copy updates. Startup runs two
 * coroutines: one mirrors the privilege flow into shizukuReady, the other asks the engine's
 * watchdog whether an earlier apply still awaits a decision. The phase usually moves from Loading
 * to Review, then Applying, then PendingConfirmation, and ends as Confirmed, Reverted or Failed
 * with a message. Engine work runs in viewModelScope, so it is cancelled when the view model is
 * cleared.
 */
package org.dalbelio.phonesentry.ui.disable

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.safety.ApplyOutcome
import org.dalbelio.phonesentry.safety.DisableSelection
import org.dalbelio.phonesentry.safety.OperationSnapshot
import org.dalbelio.phonesentry.safety.PlanCandidate
import org.dalbelio.phonesentry.safety.PlanResult
import org.dalbelio.phonesentry.safety.RollbackOutcome
import org.dalbelio.phonesentry.safety.RollbackWatchdog
import org.dalbelio.phonesentry.safety.StagedDisableEngine
import org.dalbelio.phonesentry.safety.StagedDisablePlan

/**
 * Drives the staged-disable flow.
 *
 *  - The user self-selects which packages to disable ([DisablePlanUiState.selected]); the
 *    staged engine gates the resulting plan again
 *    ([org.dalbelio.phonesentry.safety.StagedDisablePlan]).
 *  - Applying is gated by [DisableSelection.canApply] together with a live [PrivilegeState]
 *    and the typed confirmation.
 *
 * Applied disables enter [DisablePhase.PendingConfirmation]; the user either keeps them
 * or undoes. If a prior apply still awaits a decision, the engine's watchdog reopens
 * the same sheet on the next entry ([org.dalbelio.phonesentry.safety.RollbackWatchdog]).
 */
class DisablePlanViewModel(
    private val inventory: PackageInventory,
    private val engine: StagedDisableEngine,
    private val privilegeState: StateFlow<PrivilegeState>,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {

    /**
     * Every write goes through update, which retries its lambda, so the privilege observer and the
     * load or apply coroutines cannot overwrite each other's fields.
     */
    private val _state = MutableStateFlow(DisablePlanUiState())
    val state: StateFlow<DisablePlanUiState> = _state.asStateFlow()

    /**
     * The two are launched as separate coroutines, so the privilege observer does not wait for the
     * watchdog check or the inventory load.
     */
    init {
        observeShizuku()
        checkWatchdogThenLoad()
    }

    private fun observeShizuku() {
        viewModelScope.launch {
            // A StateFlow sends its current value as soon as collection starts, so shizukuReady is
            // set at once. Only the Ready state counts as ready. This collection lasts until the
            // scope is cancelled.
            privilegeState.collect { priv ->
                _state.update { it.copy(shizukuReady = priv is PrivilegeState.Ready) }
            }
        }
    }

    /**
     * Process-death recovery first: if a prior apply still owes a confirm/recover
     * decision, re-open that sheet. Otherwise load the review candidate list.
     */
    private fun checkWatchdogThenLoad() {
        viewModelScope.launch {
            // A thrown error becomes null, and null or any other decision falls through to the
            // normal review list.
            when (val decision = runCatching { engine.watchdogDecision() }.getOrNull()) {
                is RollbackWatchdog.Decision.OfferConfirmation ->
                    loadPending(decision.manifestId, pastDeadline = false)
                is RollbackWatchdog.Decision.RecommendRevert ->
                    loadPending(decision.manifestId, pastDeadline = true)
                else -> loadCandidates()
            }
        }
    }

    private suspend fun loadPending(manifestId: String, pastDeadline: Boolean) {
        // If the manifest cannot be read, the pending sheet would have nothing to show, so the
        // code falls back to the review list.
        val snapshot = runCatching { engine.snapshot(manifestId) }.getOrNull()
        if (snapshot != null) {
            _state.update {
                it.copy(
                    phase = DisablePhase.PendingConfirmation,
                    pending = pendingView(snapshot, pastDeadline),
                )
            }
        } else {
            // This fallback shows the review list with no error, so the user can still make a new
            // selection.
            loadCandidates()
        }
    }

    private suspend fun loadCandidates() {
        _state.update { it.copy(phase = DisablePhase.Loading) }
        // If enumeration fails, the result is an empty list, so the screen shows an empty Review
        // rather than a Failed phase.
        val rows = runCatching { PackageRow.of(inventory.enumerate()) }.getOrDefault(emptyList())
        // Only enabled rows in SAFE or CAUTION are kept. Sorting on the lowercased label puts
        // "alpha" before "Beta".
        val candidates = rows
            .filter { it.isEnabled && it.tier in ELIGIBLE_TIERS }
            .map { row ->
                DisableCandidate(row.packageName, row.displayLabel, row.tier)
            }
            .sortedBy { it.label.lowercase() }
        _state.update { it.copy(phase = DisablePhase.Review, candidates = candidates) }
    }

    // --- review selection --------------------------------------------------

    fun onToggleSelect(packageName: String) {
        // If the package is now selected, its acknowledgement is kept. If it was removed, its
        // acknowledgement is dropped as well.
        _state.update { s ->
            val newSelected = s.selected.toggle(packageName)
            s.copy(
                selected = newSelected,
                // A Caution unticked again no longer needs its acknowledgement.
                acknowledgedCaution =
                    if (packageName in newSelected) s.acknowledgedCaution
                    else s.acknowledgedCaution - packageName,
            )
        }
    }

    /**
     * The acknowledgement can be toggled without any selection check; effectiveSelection decides
     * later which acknowledged packages count.
     */
    fun onToggleAck(packageName: String) {
        _state.update {
            it.copy(acknowledgedCaution = it.acknowledgedCaution.toggle(packageName))
        }
    }

    // --- apply dialog ------------------------------------------------------

    fun onOpenApplyDialog() = _state.update {
        // The typed text is cleared on both open and dismiss, so text from an earlier dialog never
        // counts as confirmation.
        it.copy(confirmDialogVisible = true, typedConfirmation = "")
    }

    fun onDismissDialog() = _state.update {
        it.copy(confirmDialogVisible = false, typedConfirmation = "")
    }

    fun onTypedConfirmationChanged(text: String) =
        _state.update { it.copy(typedConfirmation = text) }

    fun onConfirmApply() {
        // The state is read once, so the checks and the plan below all use the same snapshot.
        val s = _state.value
        val effective = DisableSelection.effectiveSelection(
            tiers = s.tierByPackage,
            selected = s.selected,
            acknowledgedCaution = s.acknowledgedCaution,
        )
        // If any gate fails, the method returns with the dialog still open and the state
        // unchanged.
        if (!DisableSelection.canApply(effective, s.shizukuReady, s.typedConfirmation)) return

        // The candidate list is already eligibility-filtered; build the engine request
        // from the effective (user-selected) set and let the engine gate it again.
        val candidates = s.candidates
            .filter { it.packageName in effective }
            .map { PlanCandidate(it.packageName, it.tier) }
        // Candidates keep their review order and tiers, and the engine's plan factory makes the
        // final eligibility decision.
        when (val result = StagedDisablePlan.create(candidates)) {
            is PlanResult.Rejected -> {
                // Defense in depth: the engine refused something the UI offered. Never reached
                // for typical input (Critical is excluded from candidates), but fail closed.
                analytics.disableMutatorRefused(result.rejection.toString())
                // The dialog closes and the plan is never passed to the engine.
                _state.update {
                    it.copy(confirmDialogVisible = false, phase = DisablePhase.Failed(FAILED_PLAN))
                }
            }
            is PlanResult.Approved -> applyPlan(result.plan)
        }
    }

    /**
     * The Applying phase is set before the coroutine starts, so the screen changes before any
     * engine work begins.
     */
    private fun applyPlan(plan: StagedDisablePlan) {
        analytics.disablePlanCreated(plan.size)
        _state.update {
            it.copy(confirmDialogVisible = false, phase = DisablePhase.Applying)
        }
        viewModelScope.launch {
            when (val outcome = engine.apply(plan)) {
                is ApplyOutcome.Applied -> {
                    // An Applied outcome can still list failed packages. Both lists go into the
                    // pending view, so the user keeps or undoes the partial result.
                    analytics.disableApplied(outcome.appliedPackages.size, outcome.failedPackages.size)
                    _state.update {
                        it.copy(
                            phase = DisablePhase.PendingConfirmation,
                            pending = PendingView(
                                manifestId = outcome.manifestId,
                                disabledPackages = outcome.appliedPackages,
                                failedPackages = outcome.failedPackages,
                                pastDeadline = false,
                            ),
                        )
                    }
                }
                // Each blocked or failed outcome leaves pending unchanged and shows a
                // phase-specific message.
                ApplyOutcome.BlockedNoPrivilege ->
                    _state.update { it.copy(phase = DisablePhase.Failed(FAILED_NO_PRIVILEGE)) }
                is ApplyOutcome.CaptureIncomplete ->
                    _state.update { it.copy(phase = DisablePhase.Failed(FAILED_CAPTURE)) }
                is ApplyOutcome.Failed ->
                    _state.update { it.copy(phase = DisablePhase.Failed(outcome.message)) }
            }
        }
    }

    // --- pending confirmation ---------------------------------------------

    /** User keeps the disables. */
    fun onKeep() {
        // With no pending manifest there is nothing to confirm, so the call does nothing.
        val id = _state.value.pending?.manifestId ?: return
        viewModelScope.launch {
            // A failed confirm is ignored. The analytics event and the Confirmed phase still
            // follow.
            runCatching { engine.confirm(id) }
            analytics.disableConfirmKept()
            _state.update { it.copy(phase = DisablePhase.Confirmed, pending = null) }
        }
    }

    /** User undoes the applied disables. */
    fun onUndo() {
        // With no pending manifest there is nothing to roll back, so the call does nothing.
        val id = _state.value.pending?.manifestId ?: return
        viewModelScope.launch {
            // A thrown error becomes null and lands in the else branch as FAILED_ROLLBACK. On
            // every failure branch, pending stays set.
            when (val outcome = runCatching { engine.rollback(id) }.getOrNull()) {
                is RollbackOutcome.Reverted -> {
                    analytics.disableRolledBack(outcome.restoredPackages.size)
                    _state.update { it.copy(phase = DisablePhase.Reverted, pending = null) }
                }
                RollbackOutcome.BlockedNoPrivilege ->
                    _state.update { it.copy(phase = DisablePhase.Failed(FAILED_NO_PRIVILEGE)) }
                else ->
                    _state.update { it.copy(phase = DisablePhase.Failed(FAILED_ROLLBACK)) }
            }
        }
    }

    /**
     * Items are split on their applied flag. For example, items a (applied) and b (not applied)
     * give disabled [a] and failed [b].
     */
    private fun pendingView(snapshot: OperationSnapshot, pastDeadline: Boolean): PendingView {
        val id = snapshot.manifestId
        val applied = snapshot.items.filter { it.applied }.map { it.packageName }
        val failed = snapshot.items.filter { !it.applied }.map { it.packageName }
        return PendingView(
            manifestId = id,
            disabledPackages = applied,
            failedPackages = failed,
            pastDeadline = pastDeadline,
        )
    }

    /**
     * Toggling returns a new set: {a, b} toggled with b gives {a}, and toggled with c gives {a, b,
     * c}.
     */
    private fun Set<String>.toggle(value: String): Set<String> =
        if (value in this) this - value else this + value

    companion object {
        /** The tiers offered for disable; every other tier is never offered. */
        private val ELIGIBLE_TIERS = setOf(RiskTier.SAFE, RiskTier.CAUTION)

        /** Shown when the engine refuses a plan. */
        const val FAILED_PLAN =
            "That selection can't be disabled safely and was refused. No changes were made."

        /**
         * Used when either apply or rollback reports that privilege is missing.
         */
        const val FAILED_NO_PRIVILEGE =
            "Shizuku is no longer available, so nothing was changed. Start Shizuku and try again."

        /**
         * Used for ApplyOutcome.CaptureIncomplete.
         */
        const val FAILED_CAPTURE =
            "The current state of one or more packages couldn't be read, so nothing was changed."

        /**
         * Used when rollback does not report Reverted or throws an error.
         */
        const val FAILED_ROLLBACK =
            "Some packages could not be restored automatically. Use the recovery script with adb."

        /**
         * Every create call builds a new view model from these four arguments and does not look at
         * modelClass.
         */
        fun factory(
            inventory: PackageInventory,
            engine: StagedDisableEngine,
            privilegeState: StateFlow<PrivilegeState>,
            analytics: AnalyticsRecorder,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked, so a request for any other ViewModel class fails with a
            // ClassCastException when the result is used as that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DisablePlanViewModel(inventory, engine, privilegeState, analytics) as T
        }
    }
}
