/*
 * Turns a raw integer enabled-state setting into a closed enum, folding any value it does not
 * recognise into UNKNOWN.
 */
package org.dalbelio.phonesentry.model

/** Normalized package/component enabled-state names. */
enum class PackageEnabledState {
    DEFAULT,
    ENABLED,
    DISABLED,
    DISABLED_USER,
    DISABLED_UNTIL_USED,
    /**
     * UNKNOWN has no integer code; only the fallback branch of fromSetting produces it.
     */
    UNKNOWN;

    companion object {
        const val COMPONENT_ENABLED_STATE_DEFAULT: Int = 0
        const val COMPONENT_ENABLED_STATE_ENABLED: Int = 1
        const val COMPONENT_ENABLED_STATE_DISABLED: Int = 2
        const val COMPONENT_ENABLED_STATE_DISABLED_USER: Int = 3
        const val COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED: Int = 4

        /**
         * For example, 3 gives DISABLED_USER, while -1 or 5 gives UNKNOWN rather than throwing.
         */
        fun fromSetting(setting: Int): PackageEnabledState = when (setting) {
            COMPONENT_ENABLED_STATE_DEFAULT -> DEFAULT
            COMPONENT_ENABLED_STATE_ENABLED -> ENABLED
            COMPONENT_ENABLED_STATE_DISABLED -> DISABLED
            COMPONENT_ENABLED_STATE_DISABLED_USER -> DISABLED_USER
            COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> DISABLED_UNTIL_USED
            else -> UNKNOWN
        }
    }
}
