package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.Classifier
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.model.RiskVerdict

/**
 * One row of the package table: a package's raw facts paired with the verdict the rules engine
 * produced for them, and a pre-built search key so filtering does not re-lowercase strings per row
 * on every search.
 */
data class PackageRow(
    val facts: PackageFacts,
    val verdict: RiskVerdict
) {
    /**
     * These getters read facts and verdict on each access. Only the search key is built once, at
     * construction.
     */
    val packageName: String get() = facts.packageName
    val displayLabel: String get() = facts.displayLabel
    val tier: RiskTier get() = verdict.tier
    val isEnabled: Boolean get() = facts.isEffectivelyEnabled
    val isSystem: Boolean get() = facts.isSystem

    /** Precomputed, lowercased label + package id, used by the search filter. */
    internal val searchIndex: String = "${facts.displayLabel}\u0000${facts.packageName}".lowercase()

    /**
     * Each package is classified once, when its row is built. The list form keeps input order and
     * leaves sorting to the query engine.
     */
    companion object {
        /** Classifies one package into a row. */
        fun of(facts: PackageFacts): PackageRow = PackageRow(facts = facts, verdict = Classifier.classify(facts))

        /** Classifies a whole inventory snapshot, in input order. */
        fun of(facts: List<PackageFacts>): List<PackageRow> = facts.map(::of)
    }
}
