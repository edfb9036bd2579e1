package org.dalbelio.phonesentry.netcapture

import org.dalbelio.phonesentry.firewall.Decision

/**
 * Firewall configuration: the default allow/block decision, per-app
 * [AppPolicy] overrides, the per-app "block while on cellular" set,
 * the fail-open flag, the domain-blocklist toggle and the
 * [EnforcementMode] that realises it.
 */
data class FirewallConfig(
    val defaultBlock: Boolean = false,
    val perApp: Map<String, AppPolicy> = emptyMap(),
    val blockOnCellularOnly: Set<String> = emptySet(),
    val failOpen: Boolean = true,
    val blocklistEnabled: Boolean = true,
    val enforcementMode: EnforcementMode = EnforcementMode.DIRECT_SPLIT,
) {
    /** Default decision derived from [defaultBlock]. */
    val defaultDecision: Decision
        get() = if (defaultBlock) Decision.REJECT else Decision.ALLOW

    /** Look up an app's explicit [AppPolicy]; defaults to [AppPolicy.DEFAULT]. */
    fun policyFor(pkg: String): AppPolicy = perApp[pkg] ?: AppPolicy.DEFAULT

    /** Return a copy with [pkg] set to [policy]. Removes the entry for [AppPolicy.DEFAULT]. */
    fun withApp(pkg: String, policy: AppPolicy): FirewallConfig {
        val updated = perApp.toMutableMap()
        if (policy == AppPolicy.DEFAULT) updated.remove(pkg) else updated[pkg] = policy
        return copy(perApp = updated)
    }

    /**
     * True when [pkg] is fully allowed at the firewall — its policy is
     * ALLOW, or DEFAULT with a default of allow — and it is not in the
     * cellular-only-block set.
     */
    fun isFullyAllowed(pkg: String): Boolean {
        return when (policyFor(pkg)) {
            AppPolicy.ALLOW -> pkg !in blockOnCellularOnly
            AppPolicy.BLOCK -> false
            AppPolicy.DEFAULT -> !defaultBlock && pkg !in blockOnCellularOnly
        }
    }
}
