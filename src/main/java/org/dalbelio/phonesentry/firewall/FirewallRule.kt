package org.dalbelio.phonesentry.firewall

/**
 * A single firewall rule. All positive matchers are AND-ed; the
 * [requiredConditions] mask is *required* (rule fires only when ALL bits in this
 * mask are set in [FlowCtx.conditionMask]).
 */
data class FirewallRule(
    /** Rule id. */
    val id: Long,
    val enabled: Boolean,
    val tier: RuleTier,
    val action: Decision,

    // ----- Positive matchers (null = match-anything) -----
    val uid: Int?,
    val cidr: Cidr?,
    val domainSuffix: String?,
    val proto: Int?,
    val ports: PortRange?,

    // ----- Conditions -----
    /** Bitmask of condition bits. 0 = no extra condition. */
    val requiredConditions: Int,

    // ----- Book-keeping -----
    val expiresAtEpochMs: Long?,
    /** User-facing note. */
    val note: String,
) {
    /**
     * The bound is inclusive: at exactly expiresAtEpochMs the rule is already expired.
     */
    fun isExpired(nowEpochMs: Long): Boolean =
        expiresAtEpochMs != null && nowEpochMs >= expiresAtEpochMs

    /**
     * Specificity score (higher = more specific).
     */
    val specificity: Int by lazy {
        var s = 0
        if (uid != null) s += 100
        // Integer division: a /32 adds 48 and a /24 adds 46.
        if (cidr != null) s += 40 + (cidr.len / 4)
        // Deeper suffixes score higher: "mail.example.com" adds 32.
        if (domainSuffix != null) s += 30 + domainSuffix.count { it == '.' }
        // Narrower port ranges score higher. A single-port rule scores 20;
        // a 1–65535 range scores 5.
        if (ports != null) s += 20 - minOf(19, (ports.to - ports.from) / 4096)
        if (proto != null) s += 10
        // Each required condition bit adds 5, so mask 0b101 adds 10.
        s += Integer.bitCount(requiredConditions) * 5
        s
    }

    /**
     * Returns true if every *set* matcher in this rule matches [ctx].
     */
    fun matches(ctx: FlowCtx): Boolean {
        // Disabled or expired rules never match, whatever their matchers.
        if (!enabled) return false
        if (isExpired(ctx.nowEpochMs)) return false
        if (uid != null && uid != ctx.uid) return false
        if (proto != null && proto != ctx.proto) return false
        if (ports != null && !ports.contains(ctx.dstPort)) return false
        if (cidr != null && !cidr.contains(ctx.dstIp)) return false
        if (domainSuffix != null && !domainMatches(domainSuffix, ctx.domain)) return false
        // Every required bit must be set, and extra bits in the flow's mask are ignored. Required
        // 0b0110 matches mask 0b0111 but not 0b0101.
        if (requiredConditions != 0 && (ctx.conditionMask and requiredConditions) != requiredConditions) {
            return false
        }
        return true
    }

    // -------- Builder --------

    companion object {
        fun of(
            id: Long, tier: RuleTier, action: Decision,
            configure: Builder.() -> Unit = {},
        ): FirewallRule = Builder(id, tier, action).apply(configure).build()
    }

    class Builder(
        private val id: Long,
        private val tier: RuleTier,
        private val action: Decision,
    ) {
        var enabled: Boolean = true
        var uid: Int? = null
        var cidr: Cidr? = null
        var domainSuffix: String? = null
        var proto: Int? = null
        var ports: PortRange? = null
        var requiredConditions: Int = 0
        var expiresAtEpochMs: Long? = null
        var note: String = ""

        fun build(): FirewallRule {
            // Only rules made through build get a normalised domain suffix and the AntiLockout
            // check. The primary constructor does neither.
            val rule = FirewallRule(
                id = id, enabled = enabled, tier = tier, action = action,
                uid = uid, cidr = cidr, domainSuffix = domainSuffix?.let(::normaliseDomain),
                proto = proto, ports = ports, requiredConditions = requiredConditions,
                expiresAtEpochMs = expiresAtEpochMs, note = note,
            )
            AntiLockout.check(rule)
            return rule
        }
    }
}
