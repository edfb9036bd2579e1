package org.dalbelio.phonesentry.firewall

/**
 * Result of [FirewallEngine.decide]: the decision, its enforcement, the flow's
 * domain and whether the blocklist caused a non-allow decision.
 */
data class FirewallOutcome(
    val decision: Decision,
    val enforcement: Enforcement,
    val domain: String?,
    val matchedBlocklist: Boolean,
)
