package org.dalbelio.phonesentry.inventory

/** "Any state" / "Enabled" / "Disabled" segmented filter keyed off the enabled state. */
enum class EnabledFilter(val label: String) {
    ALL("Any state"), ENABLED("Enabled"), DISABLED("Disabled");

    /**
     * ALL keeps every row; ENABLED and DISABLED split rows on isEnabled alone.
     */
    fun matches(row: PackageRow): Boolean = when (this) {
        ALL -> true
        ENABLED -> row.isEnabled
        DISABLED -> !row.isEnabled
    }
}
