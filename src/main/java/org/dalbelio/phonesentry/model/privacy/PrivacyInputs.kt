package org.dalbelio.phonesentry.model.privacy

/**
 * Aggregated counts and readiness signals the score needs.
 */
data class PrivacyInputs(
    /** Packages the user has disabled. */
    val userDisabledBloatCount: Int = 0,
    val firewallEnabled: Boolean = false,
    val firewallBlockRuleCount: Int = 0,
    val trackerBlocklistEnabled: Boolean = false,

    val surprisingPermissionAppCount: Int? = null,
    val recentBackupAgeMillis: Long? = null,
    /** Outstanding re-bloat reports. */
    val pendingReBloatCount: Int? = null,

    val shizukuConnected: Boolean = false,
)
