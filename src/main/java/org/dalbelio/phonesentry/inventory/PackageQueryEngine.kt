package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.RiskTier

/**
 * Pure, platform-free filter/search/sort for the package table.
 *
 * Stateless and deterministic — the same rows and query always produce the same order.
 */
object PackageQueryEngine {
    /** Filtered, searched and sorted view of [rows]. Does not mutate the input. */
    fun apply(
        rows: List<PackageRow>,
        query: PackageQuery
    ): List<PackageRow> {
        // Normalized once per call rather than per row. Whitespace-only text becomes empty and so
        // matches every row.
        val needle = normalize(query.searchText)
        // An empty tier selection is read as all tiers, so it shows every row rather than none.
        val tiers = query.tiers.ifEmpty { PackageQuery.ALL_TIERS }

        return rows
            .filter { row ->
                row.tier in tiers &&
                    query.origin.matches(row) &&
                    query.enabled.matches(row) &&
                    matchesSearch(row, needle)
            }.sortedWith(comparatorFor(query.sort))
    }

    /** Trimmed, lowercased form of a search string. */
    fun normalize(text: String): String = text.trim().lowercase()

    /** Case-insensitive substring match against the prebuilt search key; an empty needle matches all. */
    fun matchesSearch(
        row: PackageRow,
        needle: String
    ): Boolean {
        if (needle.isEmpty()) return true
        // The label and package id are joined by a NUL character, so a needle can only span both
        // when it contains NUL. For example, "mapscom" does not match label "Maps" with package
        // "com.x".
        return row.searchIndex.contains(needle)
    }

    fun comparatorFor(sort: PackageSort): Comparator<PackageRow> {
        // Deterministic tiebreaker so two equal-keyed rows never reorder between refreshes.
        val byPackage = compareBy<PackageRow> { it.packageName }

        return when (sort) {
            // Risk order is RiskTier's declaration order: a higher ordinal sorts first here.
            PackageSort.RISK_DESC -> compareByDescending<PackageRow> { it.tier.ordinal }.then(byLabel()).then(byPackage)
            PackageSort.RISK_ASC -> compareBy<PackageRow> { it.tier.ordinal }.then(byLabel()).then(byPackage)
            PackageSort.LABEL_ASC -> byLabel().then(byPackage)
            // Only the label key is reversed. The package-id tiebreak stays ascending.
            PackageSort.LABEL_DESC -> byLabel().reversed().then(byPackage)
            PackageSort.PACKAGE_ASC -> byPackage
            PackageSort.SIZE_DESC -> compareByDescending<PackageRow> { it.facts.apkSizeBytes }.then(byPackage)
            PackageSort.UPDATED_DESC ->
                compareByDescending<PackageRow> { it.facts.lastUpdateTimeMillis }.then(byPackage)
        }
    }

    /**
     * Labels that differ only in case compare equal here and fall through to the package tiebreak.
     */
    private fun byLabel(): Comparator<PackageRow> = compareBy { it.displayLabel.lowercase() }

    /** Per-tier count of the given rows. */
    fun tierCounts(rows: List<PackageRow>): Map<RiskTier, Int> {
        // Seeded from RiskTier.entries so every tier appears even when its count is zero.
        val counts = RiskTier.entries.associateWith { 0 }.toMutableMap()
        for (row in rows) counts[row.tier] = (counts[row.tier] ?: 0) + 1
        return counts
    }
}
