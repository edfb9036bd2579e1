package org.dalbelio.phonesentry.model.bootdiff

import org.dalbelio.phonesentry.model.PackageEnabledState

/**
 * One package's enabled-state at a point in time, as persisted in the
 * baseline. Stores the *raw* enabled-setting integer rather than a
 * [PackageEnabledState], which is derived from it on demand.
 *
 * No I/O — pure value type.
 */
data class SnapshotEntry(
    val packageName: String,
    /** Raw enabled-setting value. */
    val enabledSetting: Int,
    /** Whether this is a system package. */
    val isSystem: Boolean,
    /** Human-readable name. */
    val label: String,
) {
    /**
     * The state is derived from the raw int on every access. Data-class equality and copy only see
     * the constructor properties, so the raw int is what gets compared.
     */
    private val state: PackageEnabledState get() = PackageEnabledState.fromSetting(enabledSetting)

    /** Disabled, either plainly or by the user. */
    val isUserDisabled: Boolean
        get() = state == PackageEnabledState.DISABLED ||
            state == PackageEnabledState.DISABLED_USER

    /** Neither disabled nor user-disabled. */
    val isEffectivelyEnabled: Boolean
        get() = when (state) {
            // DISABLED_UNTIL_USED, UNKNOWN and DEFAULT all count as enabled here.
            PackageEnabledState.DISABLED,
            PackageEnabledState.DISABLED_USER -> false
            else -> true
        }
}
