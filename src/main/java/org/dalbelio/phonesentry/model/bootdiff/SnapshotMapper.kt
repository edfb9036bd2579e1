package org.dalbelio.phonesentry.model.bootdiff

import org.dalbelio.phonesentry.model.PackageEnabledState
import org.dalbelio.phonesentry.model.PackageFacts

/**
 * Pure converter from the inventory data class to the baseline value
 * type:
 *
 *  - [fromFacts]: inventory → baseline entry (current scan).
 *  - [settingOf]: [PackageEnabledState] → the representative raw int
 *    (`UNKNOWN` maps to `0`, like `DEFAULT`).
 */
object SnapshotMapper {

    /** Capture baseline entries from scanned inventory rows. */
    fun fromFacts(facts: List<PackageFacts>): List<SnapshotEntry> =
        facts.map {
            // The display label is stored because the diff buckets are sorted by it.
            SnapshotEntry(
                packageName = it.packageName,
                enabledSetting = settingOf(it.enabledState),
                isSystem = it.isSystem,
                label = it.displayLabel,
            )
        }

    /** Representative raw int for a state. */
    fun settingOf(state: PackageEnabledState): Int = when (state) {
        // These ints are what the baseline persists. Changing any of them alters how earlier
        // baselines compare against new scans.
        PackageEnabledState.DEFAULT -> PackageEnabledState.COMPONENT_ENABLED_STATE_DEFAULT
        PackageEnabledState.ENABLED -> PackageEnabledState.COMPONENT_ENABLED_STATE_ENABLED
        PackageEnabledState.DISABLED -> PackageEnabledState.COMPONENT_ENABLED_STATE_DISABLED
        PackageEnabledState.DISABLED_USER -> PackageEnabledState.COMPONENT_ENABLED_STATE_DISABLED_USER
        PackageEnabledState.DISABLED_UNTIL_USED -> PackageEnabledState.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
        // UNKNOWN shares 0 with DEFAULT, so once stored the two states cannot be told apart.
        PackageEnabledState.UNKNOWN -> PackageEnabledState.COMPONENT_ENABLED_STATE_DEFAULT
    }
}
