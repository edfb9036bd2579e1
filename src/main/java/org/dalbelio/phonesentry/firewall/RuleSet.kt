package org.dalbelio.phonesentry.firewall

/** Full machine config consumed by the rule compiler. */
data class RuleSet(
    val rules: List<FirewallRule>,
    val ownUid: Int,
    val defaultPolicy: Map<NetTransport, Decision> = emptyMap(),
    val fallbackPolicy: Decision = Decision.ALLOW,
    val unknownUidPolicy: Decision = Decision.ALLOW,
)
