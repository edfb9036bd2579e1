package org.dalbelio.phonesentry.advisor.runtime

/**
 * Pure decision for whether the advisor batch run may proceed under the device's current
 * thermal + battery conditions: blocked at thermal moderate..shutdown (2..6) and at battery
 * below 20 % (unless charging). Inputs are the raw platform readings.
 *
 * Android thermal ascending: 0 NONE,1 LIGHT,2 MODERATE,3 SEVERE,4 CRITICAL,5 EMERGENCY,6 SHUTDOWN.
 */
object RunGuard {
    const val MAX_THERMAL_STATUS = 1 // NONE / LIGHT allowed; MODERATE (2) through SHUTDOWN (6) blocked
    const val MIN_BATTERY_PERCENT = 20

    const val THERMAL_NONE = 0
    const val THERMAL_LIGHT = 1
    const val THERMAL_MODERATE = 2
    const val THERMAL_SEVERE = 3
    const val THERMAL_CRITICAL = 4
    const val THERMAL_EMERGENCY = 5
    const val THERMAL_SHUTDOWN = 6

    /**
     * Only PROCEED lets the batch job continue; both blocked values stop it with reason "guard".
     */
    enum class Decision {
        PROCEED,
        BLOCKED_THERMAL,
        BLOCKED_BATTERY,
        ;

        val canProceed: Boolean get() = this == PROCEED
    }

    /**
     * @param thermalStatus Android ThermalStatus ordinal; values outside 0..6 are not blocked.
     * @param batteryPercent 0..100; pass a value < 0 when unknown (then battery does not block).
     * @param isCharging true when on external power — low battery then does NOT block.
     */
    fun evaluate(thermalStatus: Int, batteryPercent: Int, isCharging: Boolean): Decision =
        when {
            // Thermal is checked first, so a hot device with low battery reports BLOCKED_THERMAL.
            thermalStatus in THERMAL_MODERATE..THERMAL_SHUTDOWN -> Decision.BLOCKED_THERMAL
            // `0 until 20` covers 0..19: 19 % unplugged blocks, 20 % proceeds, and a negative
            // (unknown) reading never blocks.
            !isCharging && batteryPercent in 0 until MIN_BATTERY_PERCENT -> Decision.BLOCKED_BATTERY
            else -> Decision.PROCEED
        }
}
