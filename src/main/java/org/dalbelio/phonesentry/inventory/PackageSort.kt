package org.dalbelio.phonesentry.inventory

/**
 * Sort order for the package table. The default, [RISK_DESC], puts the highest risk tier first.
 * Ties are broken by package id (see the comparators in the engine).
 */
enum class PackageSort(val label: String) {
    /** Highest risk tier first. */
    RISK_DESC("Riskiest first"),

    /** Lowest risk tier first — the inverse. */
    RISK_ASC("Safest first"),

    /** Display label A→Z. */
    LABEL_ASC("Name A-Z"),

    /** Display label Z→A. */
    LABEL_DESC("Name Z-A"),

    /** Package identifier A→Z. */
    PACKAGE_ASC("Package id"),

    /** Largest APK first. */
    SIZE_DESC("Largest APK"),

    /** Most recently updated first. */
    UPDATED_DESC("Recently updated")
}
