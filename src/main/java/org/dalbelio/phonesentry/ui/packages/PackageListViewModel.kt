package org.dalbelio.phonesentry.ui.packages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.EnabledFilter
import org.dalbelio.phonesentry.inventory.OriginFilter
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.inventory.PackageQuery
import org.dalbelio.phonesentry.inventory.PackageQueryEngine
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.inventory.PackageSort
import org.dalbelio.phonesentry.model.RiskTier

/**
 * Backs the package list and detail screens.
 *
 * This ViewModel never changes a package's enabled state — there is no state-mutating call here.
 */
class PackageListViewModel(
    private val inventory: PackageInventory,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {

    private val _state = MutableStateFlow<PackageListUiState>(PackageListUiState.Loading(0, 0))
    val state: StateFlow<PackageListUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    /** Every row of the last successful full enumeration; re-queried locally on filter changes. */
    private var allRows: List<PackageRow> = emptyList()
    private var query: PackageQuery = PackageQuery()

    init {
        load()
    }

    /**
     * Enumerates the device. Does nothing while a load is already running.
     */
    fun load() {
        // A call made while a load is running is ignored, so two enumerations never race to write
        // allRows and _state. Once a load succeeds or fails its job is inactive, so calling load()
        // again starts a fresh read.
        if (loadJob?.isActive == true) return
        // Loading(0, 0) is set before the launch so that a retry after Failed shows progress from
        // zero instead of the old error.
        _state.value = PackageListUiState.Loading(0, 0)
        loadJob = viewModelScope.launch {
            runCatching {
                inventory.enumerate { done, total ->
                    _state.value = PackageListUiState.Loading(done, total)
                }
            }.onSuccess { packages ->
                allRows = PackageRow.of(packages)
                // The query held at completion is applied, so the first Ready state already
                // reflects any filters chosen earlier.
                publish()
            }.onFailure { failure ->
                // A failed read is reported as such, never shown as a list.
                _state.value = PackageListUiState.Failed(
                    failure.message ?: "The package list could not be read.",
                )
            }
        }
    }

    /** Returns the in-memory row for [packageName], or null. No I/O. */
    fun row(packageName: String): PackageRow? = allRows.firstOrNull { it.packageName == packageName }

    fun onSearchChanged(text: String) = update(query.copy(searchText = text), FEATURE_SEARCH, null)

    fun onSortSelected(sort: PackageSort) = update(query.copy(sort = sort), FEATURE_SORT, sort.name)

    fun onOriginSelected(origin: OriginFilter) =
        update(query.copy(origin = origin), FEATURE_ORIGIN, origin.name)

    fun onEnabledSelected(enabled: EnabledFilter) =
        update(query.copy(enabled = enabled), FEATURE_ENABLED, enabled.name)

    fun onTierToggled(tier: RiskTier) {
        // Selecting a tier that is already selected removes it, and an empty set is a valid
        // result.
        val next = if (tier in query.tiers) query.tiers - tier else query.tiers + tier
        update(query.copy(tiers = next), FEATURE_TIER_FILTER, tier.name)
    }

    /**
     * Every field, including the search text, goes back to the PackageQuery defaults.
     */
    fun onClearFilters() = update(PackageQuery(), FEATURE_CLEAR_FILTERS, null)

    /** Records that a row was opened. */
    fun onPackageOpened(packageName: String) {
        // Unlike filter events, this event records the package name itself.
        analytics.featureClick(FEATURE_OPEN_DETAIL, mapOf("package" to packageName))
    }

    /**
     * The query is assigned before publish() so the Ready state carries the new query.
     */
    private fun update(next: PackageQuery, feature: String, value: String?) {
        query = next
        // When value is null, an empty map is sent, so typed search text is never recorded. Only
        // enum names are recorded.
        analytics.featureClick(feature, value?.let { mapOf("value" to it) } ?: emptyMap())
        publish()
    }

    /**
     * tierCounts and totalCount are computed over allRows rather than the shown rows. The tier
     * counts therefore stay fixed while filters narrow the list.
     */
    private fun publish() {
        _state.value = PackageListUiState.Ready(
            visible = PackageQueryEngine.apply(allRows, query),
            totalCount = allRows.size,
            tierCounts = PackageQueryEngine.tierCounts(allRows),
            query = query,
        )
    }

    companion object {
        fun factory(inventory: PackageInventory, analytics: AnalyticsRecorder): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: this factory builds a PackageListViewModel whatever
                // modelClass asks for.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PackageListViewModel(inventory, analytics) as T
            }

        const val FEATURE_SEARCH = "packages_search"
        const val FEATURE_SORT = "packages_sort"
        const val FEATURE_ORIGIN = "packages_filter_origin"
        const val FEATURE_ENABLED = "packages_filter_enabled"
        const val FEATURE_TIER_FILTER = "packages_filter_tier"
        const val FEATURE_CLEAR_FILTERS = "packages_clear_filters"
        const val FEATURE_OPEN_DETAIL = "packages_open_detail"
    }
}
