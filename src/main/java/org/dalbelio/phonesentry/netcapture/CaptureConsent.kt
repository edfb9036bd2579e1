package org.dalbelio.phonesentry.netcapture

/**
 * The user's explicit, time-bounded consent for one capture session.
 *
 * @property acceptedAtEpochMs epoch milliseconds when the user accepted.
 * @property plannedDurationMs the user's chosen session length in
 *   milliseconds, valid within [MIN_SESSION_MS]..[MAX_SESSION_MS].
 * @property acknowledgedVpnDisplacement true once the user has explicitly
 *   accepted replacing their existing VPN.
 */
data class CaptureConsent(
    val acceptedAtEpochMs: Long,
    val plannedDurationMs: Long,
    val acknowledgedVpnDisplacement: Boolean,
) {
    /**
     * Both bounds are inclusive: 60_000 and 3_600_000 are valid. Without the VPN acknowledgement
     * the consent is invalid whatever its duration.
     */
    val isValid: Boolean
        get() = plannedDurationMs in MIN_SESSION_MS..MAX_SESSION_MS &&
            acknowledgedVpnDisplacement

    companion object {
        /** Shortest selectable session. */
        const val MIN_SESSION_MS: Long = 60_000L

        /** Hard ceiling on session length. */
        const val MAX_SESSION_MS: Long = 60L * 60_000L
    }
}
