package org.dalbelio.phonesentry.privileged

import org.dalbelio.phonesentry.model.PackageEnabledState

/** Outcome of a single privileged `getApplicationEnabledSetting` call, with its interpreted state. */
data class PrivilegedEnabledReading(
    val state: PackageEnabledState,
    val rawSetting: Int,
    val trustworthy: Boolean,
) {
    /** True when the package is disabled, whether by the user or outright. */
    val isDisabledByUser: Boolean
        get() = state == PackageEnabledState.DISABLED_USER || state == PackageEnabledState.DISABLED
}
