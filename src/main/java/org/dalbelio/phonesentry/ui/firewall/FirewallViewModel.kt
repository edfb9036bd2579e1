package org.dalbelio.phonesentry.ui.firewall

import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.netcapture.AppPolicy
import org.dalbelio.phonesentry.netcapture.ConnectionLogEntry
import org.dalbelio.phonesentry.netcapture.EnforcementMode
import org.dalbelio.phonesentry.netcapture.FirewallConfig
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.netcapture.FirewallStatus

/**
 * Live state for the Firewall screen. The screen mirrors the
 * [FirewallController]'s `StateFlow`s and issues policy/config writes through it.
 *
 * The per-app list is the installed-app inventory, so every app gets a control
 * even before any traffic.
 */
class FirewallViewModel(
    private val controller: FirewallController,
    private val inventory: PackageInventory,
    private val packageManager: PackageManager,
) : ViewModel() {

    val status: StateFlow<FirewallStatus> = controller.status

    val config: StateFlow<FirewallConfig> = controller.config

    val logEntries: StateFlow<List<ConnectionLogEntry>> = controller.getConnectionLog().entries

    /** Entry count of the blocklist. */
    val blocklistCount: StateFlow<Int> = controller.blocklistCount

    private val _search = MutableStateFlow("")
    val search: StateFlow<String> = _search.asStateFlow()

    private val allRows = MutableStateFlow<List<FirewallAppRow>>(emptyList())

    /** Per-app rows filtered by the search query (label or package name). */
    val appRows: StateFlow<List<FirewallAppRow>> =
        combine(allRows, _search) { rows, q ->
            if (q.isBlank()) rows else rows.filter {
                // A blank or whitespace-only query shows every row. Otherwise a row matches on its
                // label or package name, ignoring case.
                it.label.contains(q, ignoreCase = true) ||
                    it.packageName.contains(q, ignoreCase = true)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Label cache keyed by UID, so the connection log doesn't re-resolve per row. */
    private val uidLabelCache = HashMap<Int, String>()

    @Volatile
    private var appsLoaded = false

    /** Lazily load the app inventory once, sorted by label; on failure the list stays empty. */
    fun ensureAppsLoaded() {
        if (appsLoaded) return
        // The flag is set before the load starts, so repeat calls never launch a second load. A
        // failed or empty load is never retried.
        appsLoaded = true
        viewModelScope.launch {
            val facts = runCatching { inventory.enumerate() }.getOrDefault(emptyList())
            // Sorting on the lowercased label keeps apps whose labels differ only in case next to
            // each other.
            allRows.value = facts
                .map { FirewallAppRow(it.packageName, it.displayLabel, it.isSystem) }
                .sortedBy { it.label.lowercase() }
        }
    }

    fun onSearchChanged(q: String) {
        _search.value = q
    }

    /** Cycle an app's verdict: DEFAULT → BLOCK → ALLOW → DEFAULT. */
    fun onCycleAppPolicy(pkg: String) {
        // The next verdict is based on the config snapshot at tap time. The `when` is exhaustive
        // over AppPolicy, so adding a policy value breaks compilation here until the cycle covers
        // it.
        val next = when (config.value.policyFor(pkg)) {
            AppPolicy.DEFAULT -> AppPolicy.BLOCK
            AppPolicy.BLOCK -> AppPolicy.ALLOW
            AppPolicy.ALLOW -> AppPolicy.DEFAULT
        }
        controller.setAppPolicy(pkg, next)
    }

    fun onSetAppPolicy(pkg: String, policy: AppPolicy) = controller.setAppPolicy(pkg, policy)

    /**
     * Turning forwarding off selects DIRECT_SPLIT, not a disabled state.
     */
    fun onSetForwarding(enabled: Boolean) = controller.setEnforcementMode(
        if (enabled) EnforcementMode.FORWARDING else EnforcementMode.DIRECT_SPLIT,
    )

    fun onSetDefaultBlock(block: Boolean) = controller.setDefaultBlock(block)

    fun onSetFailOpen(open: Boolean) = controller.setFailOpen(open)

    fun onSetBlocklistEnabled(enabled: Boolean) = controller.setBlocklistEnabled(enabled)

    fun onImportBlocklist(uri: Uri) = controller.importBlocklist(uri)

    fun onStop() = controller.stop()

    fun needsConsent(): Boolean = controller.needsConsent()

    fun start() = controller.start()

    /** Resolve a UID to a display label for the recent-connections list. */
    fun labelForUid(uid: Int): String {
        // Negative UIDs are never looked up or cached.
        if (uid < 0) return "unknown app"
        // Fallback labels such as "uid 1234" are cached as well, so a UID that failed to resolve
        // keeps that label for the life of this view model.
        uidLabelCache[uid]?.let { return it }
        val label = runCatching {
            // A UID shared by several packages takes the label of the first package returned.
            val pkg = packageManager.getPackagesForUid(uid)?.firstOrNull()
                ?: return@runCatching "uid $uid"
            val info = packageManager.getApplicationInfo(pkg, 0)
            info.loadLabel(packageManager).toString()
        }.getOrDefault("uid $uid")
        uidLabelCache[uid] = label
        return label
    }

    companion object {
        /** Factory that builds the view model from its dependencies. */
        fun factory(
            controller: FirewallController,
            inventory: PackageInventory,
            packageManager: PackageManager,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast holds only when FirewallViewModel is the requested class, because
            // modelClass is ignored.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FirewallViewModel(controller, inventory, packageManager) as T
        }
    }
}
