package org.dalbelio.phonesentry.netcapture

import org.dalbelio.phonesentry.firewall.Condition
import org.dalbelio.phonesentry.firewall.Decision
import org.dalbelio.phonesentry.firewall.FirewallRule
import org.dalbelio.phonesentry.firewall.RuleSet
import org.dalbelio.phonesentry.firewall.RuleTier

/**
 * Assembles the egress [RuleSet] from the current config + the resolved per-app UIDs.
 *
 * Pure transform — the resolver and the prefs do the I/O; this only maps config to
 * [FirewallRule]s.
 *
 * Rule model:
 *  - The app's OWN UID never gets a rule here; it is handed to the [RuleSet] as the
 *    application UID.
 *  - Per-app policy maps to per-UID allow/reject rules; DEFAULT adds none.
 *  - Apps listed as blocked on cellular only get a conditional reject rule.
 */
object RuleSetBuilder {

    fun build(
        config: FirewallConfig,
        ownUid: Int,
        packageUids: Map<String, Int>,
    ): RuleSet {
        val rules = ArrayList<FirewallRule>()
        // Ids rise across both loops, so cellular rules always follow the per-app rules.
        var id = 1L

        // 1. Per-app policy → per-UID rules.
        for ((pkg, policy) in config.perApp) {
            // A package with no resolved UID gets no rule and uses no id.
            val uid = packageUids[pkg] ?: continue
            // The app's own UID is excluded; it reaches the RuleSet only as ownUid.
            if (uid == ownUid) continue
            val decision = when (policy) {
                AppPolicy.BLOCK -> Decision.REJECT
                AppPolicy.ALLOW -> Decision.ALLOW
                // Skips to the next entry; DEFAULT adds no rule and uses no id.
                AppPolicy.DEFAULT -> continue
            }
            rules += FirewallRule.of(id++, RuleTier.PER_APP, decision) {
                this.uid = uid
            }
        }

        // 2. Cellular-only blocks → conditional REJECT rules.
        for (pkg in config.blockOnCellularOnly) {
            // The same package can appear in perApp too and then gets a rule from each loop.
            val uid = packageUids[pkg] ?: continue
            if (uid == ownUid) continue
            rules += FirewallRule.of(id++, RuleTier.CONDITIONAL, Decision.REJECT) {
                this.uid = uid
                requiredConditions = Condition.CELLULAR
            }
        }

        // Both default decisions start from the same config value.
        return RuleSet(
            rules = rules,
            ownUid = ownUid,
            fallbackPolicy = config.defaultDecision,
            unknownUidPolicy = config.defaultDecision,
        )
    }
}
