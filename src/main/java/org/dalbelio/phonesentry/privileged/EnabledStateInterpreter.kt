package org.dalbelio.phonesentry.privileged

import org.dalbelio.phonesentry.model.PackageEnabledState

/**
 * Pure interpretation of a raw enabled-setting integer. Makes "a valid enabled state" vs
 * "the privileged read was unavailable" an explicit distinction: a reading is trustworthy only
 * when the setting maps to a known [PackageEnabledState].
 */
object EnabledStateInterpreter {
    const val READ_UNAVAILABLE = -1

    /**
     * Any setting that fromSetting maps to UNKNOWN gives trustworthy = false. rawSetting is kept
     * exactly as given.
     */
    fun interpret(rawSetting: Int): PrivilegedEnabledReading {
        val state = PackageEnabledState.fromSetting(rawSetting)
        return PrivilegedEnabledReading(
            state = state,
            rawSetting = rawSetting,
            trustworthy = state != PackageEnabledState.UNKNOWN,
        )
    }
}
