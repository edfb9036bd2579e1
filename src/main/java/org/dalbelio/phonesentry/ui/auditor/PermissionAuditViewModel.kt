package org.dalbelio.phonesentry.ui.auditor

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
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.auditor.PermissionAuditor
import org.dalbelio.phonesentry.model.auditor.PermissionCatalog
import org.dalbelio.phonesentry.model.auditor.PermissionGroup
import org.dalbelio.phonesentry.privileged.PermissionRevokeRefusedException
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.privileged.PrivilegeUnavailableException
import org.dalbelio.phonesentry.privileged.ShizukuPermissionRevoker

/**
 * State holder for the auditor screen. It enumerates the installed apps,
 * derives the summaries through [PermissionAuditor], and revokes a permission
 * group through [ShizukuPermissionRevoker] only after the user confirms.
 *
 * Revocation reports the literal runtime outcome; with no privilege it reports
 * "couldn't do that," never a fake success.
 */
class PermissionAuditViewModel(
    private val inventory: PackageInventory,
    private val revoker: ShizukuPermissionRevoker,
    private val privilegeState: StateFlow<PrivilegeState>,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {

    private val _state = MutableStateFlow<PermissionAuditUiState>(PermissionAuditUiState.Loading())
    val state: StateFlow<PermissionAuditUiState> = _state.asStateFlow()

    /** The last full enumeration, used to look up the granted permissions of a group to revoke. */
    private var facts: List<PackageFacts> = emptyList()

    /** The view mode the user last picked, preserved across re-publishes. */
    private var viewMode: AuditViewMode = AuditViewMode.BY_APP

    private var loadJob: Job? = null

    init {
        load()
        // Re-decide "can revoke" the moment privilege becomes available or goes away,
        // without waiting for a new enumeration — so the affordance stays honest.
        viewModelScope.launch {
            // Only a Ready screen is re-published. During Loading, the publish at the end of
            // load() reads the privilege value at that time.
            privilegeState.collect { if (_state.value is PermissionAuditUiState.Ready) publish() }
        }
    }

    /** (Re)enumerate installed apps and publish the summaries. Does nothing while a load is running. */
    fun load() {
        // Guards against overlapping enumerations. The re-read after a revoke does not go through
        // loadJob.
        if (loadJob?.isActive == true) return
        _state.value = PermissionAuditUiState.Loading()
        loadJob = viewModelScope.launch {
            runCatching {
                inventory.enumerate { done, total ->
                    _state.value = PermissionAuditUiState.Loading(done, total)
                }
            }.onSuccess { enumerated ->
                facts = enumerated
                val byApp = PermissionAuditor.byApp(enumerated)
                // Reported only after a successful enumeration, with counts from the same by-app
                // summaries that get published.
                analytics.auditorViewed(byApp.size, PermissionAuditor.surprisingCount(byApp))
                publish()
            }.onFailure { error ->
                _state.value = PermissionAuditUiState.Failed(
                    error.message ?: "The permission list could not be read.",
                )
            }
        }
    }

    /** Flip between the by-app and per-permission views. */
    fun onViewModeSelected(mode: AuditViewMode) {
        // Re-selecting the current mode records no event and re-publishes nothing.
        if (mode == viewMode) return
        viewMode = mode
        analytics.featureClick(FEATURE_VIEW_MODE, mapOf("value" to mode.name))
        publish()
    }

    /** Ask the user to confirm revoking [group] from [packageName]. */
    fun onRequestRevoke(packageName: String, label: String, group: PermissionGroup) {
        // Requests are ignored unless a report is on screen.
        val ready = _state.value as? PermissionAuditUiState.Ready ?: return
        // Only ask when the capability is actually present; otherwise there is
        // nothing honest to confirm.
        if (!ready.canRevoke) return
        // Clears the previous result so an old message does not show alongside a new confirmation.
        _state.value = ready.copy(
            pendingRevoke = RevokeRequest(packageName, label, group),
            lastResult = null,
        )
    }

    fun onDismissRevoke() {
        val ready = _state.value as? PermissionAuditUiState.Ready ?: return
        _state.value = ready.copy(pendingRevoke = null)
    }

    /**
     * Execute the confirmed revocation and report the literal outcome. Afterwards
     * the installed apps are enumerated again so the list reflects what actually
     * changed; if that fails, the previous enumeration is kept.
     */
    fun onConfirmRevoke() {
        val ready = _state.value as? PermissionAuditUiState.Ready ?: return
        val request = ready.pendingRevoke ?: return
        // pendingRevoke stays set while revoking, and publish() preserves both, so a privilege
        // change mid-revoke does not drop the dialog state.
        _state.value = ready.copy(revoking = true)
        viewModelScope.launch {
            val outcome = revokeGroup(request)
            analytics.permissionRevoked(outcome, request.group.name)

            // Re-read the live grants so the list reflects what actually changed.
            runCatching { inventory.enumerate() }.onSuccess { facts = it }

            // Uses the fresh enumeration when it succeeded; otherwise the previous facts, so the
            // list stays shown after a failed re-read.
            val apps = PermissionAuditor.byApp(facts)
            // Built directly rather than through publish(), which would carry over pendingRevoke
            // and revoking from the current state. Here both must be cleared and the new result
            // shown.
            _state.value = PermissionAuditUiState.Ready(
                viewMode = viewMode,
                byApp = apps,
                byPermission = PermissionAuditor.byPermission(facts),
                appCount = apps.size,
                surprisingCount = PermissionAuditor.surprisingCount(apps),
                canRevoke = privilegeState.value is PrivilegeState.Ready,
                pendingRevoke = null,
                revoking = false,
                lastResult = resultMessage(outcome, request),
            )
        }
    }

    fun onClearResult() {
        val ready = _state.value as? PermissionAuditUiState.Ready ?: return
        _state.value = ready.copy(lastResult = null)
    }

    /**
     * Revoke every granted permission in [request]'s group, isolating each call so
     * one failed permission does not block the rest. If any permission revoked,
     * the group is reported revoked; otherwise an unavailable privileged path wins
     * over a refusal, and anything else is a generic error. Never fabricates
     * success.
     */
    private suspend fun revokeGroup(request: RevokeRequest): String = withContext(Dispatchers.IO) {
        val granted = facts.firstOrNull { it.packageName == request.packageName }
            ?.grantedPermissions
            ?.filter { PermissionCatalog.groupOf(it) == request.group }
            .orEmpty()
        // With nothing granted in the group, or the package missing from the last enumeration, no
        // revoke call is made and the outcome is a generic error.
        if (granted.isEmpty()) return@withContext OUTCOME_ERROR

        var anyRevoked = false
        var sawUnavailable = false
        var anyRefused = false
        for (permission in granted) {
            // Each permission gets its own runCatching, so a failure on one still lets the rest of
            // the group be attempted.
            runCatching { revoker.revokeRuntimePermission(request.packageName, permission) }
                .onSuccess { anyRevoked = true }
                .onFailure { error ->
                    when (error) {
                        is PrivilegeUnavailableException -> sawUnavailable = true
                        is PermissionRevokeRefusedException -> anyRefused = true
                        // Any other failure is not recorded separately.
                    }
                }
        }
        when {
            // Precedence matters: one success outweighs any failures, so two revoked and one
            // refused reports "revoked". An unavailable privilege path outranks a refusal, because
            // it means the rest were never tried properly.
            anyRevoked -> OUTCOME_REVOKED
            sawUnavailable -> OUTCOME_UNAVAILABLE
            anyRefused -> OUTCOME_REFUSED
            else -> OUTCOME_ERROR
        }
    }

    /** The user-visible line for a revocation, narrating the literal outcome. */
    private fun resultMessage(outcome: String, request: RevokeRequest): String = when (outcome) {
        OUTCOME_REVOKED ->
            "${request.group.displayName} revoked from \"${request.label}\"."
        OUTCOME_REFUSED ->
            "That permission cannot be revoked here."
        OUTCOME_UNAVAILABLE ->
            "Shizuku is no longer available; nothing was changed."
        else ->
            "The permission could not be revoked."
    }

    /** Recompute the report from the last enumeration and publish it, keeping context. */
    private fun publish() {
        val apps = PermissionAuditor.byApp(facts)
        val permissions = PermissionAuditor.byPermission(facts)
        val canRevoke = privilegeState.value is PrivilegeState.Ready
        // Carries the dialog, revoke progress and last message across re-publishes such as a
        // view-mode switch.
        val current = _state.value as? PermissionAuditUiState.Ready
        _state.value = PermissionAuditUiState.Ready(
            viewMode = viewMode,
            byApp = apps,
            byPermission = permissions,
            appCount = apps.size,
            surprisingCount = PermissionAuditor.surprisingCount(apps),
            canRevoke = canRevoke,
            pendingRevoke = current?.pendingRevoke,
            revoking = current?.revoking ?: false,
            lastResult = current?.lastResult,
        )
    }

    companion object {
        const val FEATURE_VIEW_MODE = "auditor_view_mode"
        /**
         * These strings go both to analytics and to resultMessage, so the two must stay in step.
         */
        const val OUTCOME_REVOKED = "revoked"
        const val OUTCOME_REFUSED = "refused"
        const val OUTCOME_UNAVAILABLE = "unavailable"
        const val OUTCOME_ERROR = "error"

        fun factory(
            inventory: PackageInventory,
            revoker: ShizukuPermissionRevoker,
            privilegeState: StateFlow<PrivilegeState>,
            analytics: AnalyticsRecorder,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory always builds this view model, whatever modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PermissionAuditViewModel(inventory, revoker, privilegeState, analytics) as T
        }
    }
}
