package org.dalbelio.phonesentry.inventory

/** "All" / "System" / "User" segmented filter keyed off origin. */
enum class OriginFilter(val label: String) {
    ALL("All"), SYSTEM("System"), USER("User");

    /**
     * ALL keeps every row; USER is every row not flagged as system.
     */
    fun matches(row: PackageRow): Boolean = when (this) {
        ALL -> true
        SYSTEM -> row.isSystem
        USER -> !row.isSystem
    }
}
