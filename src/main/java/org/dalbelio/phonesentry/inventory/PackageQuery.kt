package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.RiskTier

/**
 * The user's current table-view state, held in one value. Defaults show everything, riskiest
 * first.
 */
data class PackageQuery(
    val searchText: String = "",
    val tiers: Set<RiskTier> = ALL_TIERS,
    val origin: OriginFilter = OriginFilter.ALL,
    val enabled: EnabledFilter = EnabledFilter.ALL,
    val sort: PackageSort = PackageSort.RISK_DESC
) {
    /** Whether this query would show every row it was given. */
    val isUnfiltered: Boolean
        get() =
            searchText.isBlank() &&
                tiers == ALL_TIERS &&
                origin == OriginFilter.ALL &&
                enabled == EnabledFilter.ALL

    companion object {
        /**
         * Set equality ignores order, so any set holding every tier counts as all tiers. Sort is
         * left out of isUnfiltered because ordering hides no rows.
         */
        val ALL_TIERS: Set<RiskTier> = RiskTier.entries.toSet()
    }
}
