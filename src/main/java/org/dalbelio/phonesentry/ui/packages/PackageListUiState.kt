package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.inventory.PackageQuery
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.model.RiskTier

/** The render state of the package list. */
sealed interface PackageListUiState {
    /** The scan failed; [message] describes the error. */
    data class Failed(
        val message: String,
    ) : PackageListUiState

    /** A scan is in progress. */
    data class Loading(
        val done: Int = 0,
        val total: Int = 0,
    ) : PackageListUiState {
        /** Fraction for a determinate bar, or null when not yet known. */
        val fraction: Float? get() = if (total > 0) done / total.toFloat() else null
    }

    /**
     * The scan finished. For example, visible empty with totalCount 5 makes isFilteredToNothing
     * true. With totalCount 0 it stays false, so an empty inventory never reads as filters hiding
     * every row.
     */
    data class Ready(
        /** The filtered rows to render. */
        val visible: List<PackageRow>,
        /** Unfiltered row count, for the "0 matched" state. */
        val totalCount: Int,
        /** Package counts per risk tier. */
        val tierCounts: Map<RiskTier, Int>,
        val query: PackageQuery,
    ) : PackageListUiState {
        /** True when the view is in the READY state but the filters hide every row. */
        val isFilteredToNothing: Boolean get() = visible.isEmpty() && totalCount > 0
    }
}
