package org.dalbelio.phonesentry.firewall

/**
 * Precedence between matching rules: of two rules, the one that compares greater
 * wins. Rules are compared by tier ordinal, then specificity, then deny rank
 * (Reject > Drop > Allow), and finally by `id`, where the lower id ranks higher.
 */
val PRECEDENCE: Comparator<FirewallRule> = compareBy<FirewallRule> { it.tier.ordinal }
    .thenBy { it.specificity }
    // On an equal specificity a deny outranks an allow, and Reject outranks Drop.
    .thenBy { denyRank(it.action) }
    .thenByDescending { it.id }

/**
 * A higher rank wins under PRECEDENCE, so on equal tier and specificity REJECT beats DROP, which
 * beats ALLOW.
 */
private fun denyRank(action: Decision): Int = when (action) {
    Decision.ALLOW -> 0
    Decision.DROP -> 1
    Decision.REJECT -> 2
}

/**
 * Decides a flow. The app's own uid and anti-lockout destinations are always
 * allowed; otherwise the highest-precedence matching rule decides. Without a
 * matching rule, a flow of unknown uid (`-1`) gets [RuleSet.unknownUidPolicy],
 * any other flow its transport's default policy, or else [RuleSet.fallbackPolicy].
 */
fun evaluate(rules: RuleSet, ctx: FlowCtx): Decision {
    // 1. Hard rules — immutables checked before any user rule can apply.
    if (ctx.uid == rules.ownUid) return Decision.ALLOW
    // This is checked before any rule, so no user rule can block these destinations.
    if (AntiLockout.isImmutablyAllowed(ctx.dstIp)) return Decision.ALLOW

    // 2. The highest-precedence matching rule decides.
    var winner: FirewallRule? = null
    for (rule in rules.rules) {
        if (!rule.matches(ctx)) continue
        // The test is strict >, so only a rule that compares greater replaces the winner. The
        // order of rules.rules matters only between rules that compare equal.
        if (winner == null || PRECEDENCE.compare(rule, winner) > 0) {
            winner = rule
        }
    }
    // A matching ALLOW rule also overrides the unknown-uid and default policies.
    if (winner != null) return winner.action

    // 3. No match: a flow whose uid is unknown (-1) gets its own policy.
    if (ctx.uid == FlowCtx.UID_UNKNOWN) return rules.unknownUidPolicy

    // 4. Otherwise this transport's default policy, or the fallback.
    return rules.defaultPolicy[ctx.transport] ?: rules.fallbackPolicy
}

/**
 * What the engine does with [decision] for the flow [ctx]: an allowed flow is
 * forwarded; a denied DNS flow (dst port 53) gets a synthesised NXDOMAIN, a
 * denied TCP flow a synthesised RST, and anything else is dropped silently.
 */
fun enforcementFor(decision: Decision, ctx: FlowCtx): Enforcement = when {
    decision == Decision.ALLOW -> Enforcement.FORWARD
    // Port 53 is tested before the protocol, so a denied flow to it gets NXDOMAIN over TCP as well
    // as UDP.
    ctx.dstPort == 53 -> Enforcement.SYNTHESISE_NXDOMAIN
    ctx.proto == PROTO_TCP -> Enforcement.SYNTHESISE_TCP_RST
    ctx.proto == PROTO_UDP -> Enforcement.SILENT_DROP
    else -> Enforcement.SILENT_DROP
}
