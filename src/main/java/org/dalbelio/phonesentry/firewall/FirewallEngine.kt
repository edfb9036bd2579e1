package org.dalbelio.phonesentry.firewall

/**
 * Outer engine wrapper: when the flow's domain is on the on-device blocklist,
 * adds it as a REJECT rule at GLOBAL_DENY tier, then delegates to [evaluate].
 */
object FirewallEngine {

    const val BLOCKLIST_RULE_ID = -1000L

    fun decide(
        rules: RuleSet,
        blocklist: DomainBlobBuilder.DomainBlob?,
        ctx: FlowCtx,
    ): FirewallOutcome {
        val domain = ctx.domain
        val blocklistHit = blocklist != null &&
            domain != null &&
            DomainBlobBuilder.contains(blocklist, domain)

        val ruleSet = if (blocklistHit) {
            // Built directly rather than through Builder, so the domain skips normaliseDomain and
            // AntiLockout.check.
            val synthetic = FirewallRule(
                id = BLOCKLIST_RULE_ID,
                enabled = true,
                tier = RuleTier.GLOBAL_DENY,
                action = Decision.REJECT,
                uid = null, cidr = null, domainSuffix = domain,
                proto = null, ports = null,
                requiredConditions = 0,
                expiresAtEpochMs = null,
                note = "blocklist",
            )
            rules.copy(rules = rules.rules + synthetic)
        } else {
            rules
        }

        val decision = evaluate(ruleSet, ctx)
        // The blocklist is reported only when evaluation did not end in ALLOW, so a rule that
        // still allows the flow clears the flag.
        return FirewallOutcome(decision, enforcementFor(decision, ctx), domain, blocklistHit && decision != Decision.ALLOW)
    }
}
