package org.dalbelio.phonesentry.firewall

/**
 * Anti-lockout invariants, never rule-overridable.
 *
 * A rule must never be able to lock the administrator out of their own
 * device. Two kinds of protection exist:
 *
 *  - **Loopback / link-local** ([LOOPBACK_V4], [LINK_LOCAL_V4], [LOOPBACK_V6],
 *    [LINK_LOCAL_V6]) are immutably allowed: [isImmutablyAllowed] reports
 *    whether an address falls in one of these scopes, and [check] rejects any
 *    non-allow rule whose cidr targets them.
 *
 *  - **App self-lockout**: while [ownUid] is set, [check] rejects a non-allow
 *    rule that
 *    1. pins this app's own uid, or
 *    2. has no uid selector and is not at [RuleTier.PANIC].
 *
 * The caller supplies the app's own uid via [ownUid].
 */
object AntiLockout {

    /**
     * Thrown when a candidate rule would lock the administrator out of their
     * own device.
     */
    class LockoutException(message: String) : IllegalArgumentException(message)

    /** This app's own process uid; while null the uid-based checks are skipped. */
    @Volatile
    var ownUid: Int? = null

    // --- STRUCTURAL IMMUTABILITY --------------------------------------------

    val LOOPBACK_V4 = Cidr(IpAddr.V4(0x7F000000.toInt()), 8)       // 127/8
    val LINK_LOCAL_V4 = Cidr(IpAddr.V4(0xA9FE0000.toInt()), 16)    // 169.254/16
    val LOOPBACK_V6 = Cidr(IpAddr.V6(0L, 1L), 128) // ::1
    val LINK_LOCAL_V6 = Cidr(IpAddr.V6(0xFE80000000000000uL.toLong(), 0L), 10) // fe80::/10

    /**
     * True for any address in loopback or link-local scope.
     */
    fun isImmutablyAllowed(ip: IpAddr): Boolean =
        LOOPBACK_V4.contains(ip) ||
            LINK_LOCAL_V4.contains(ip) ||
            LOOPBACK_V6.contains(ip) ||
            LINK_LOCAL_V6.contains(ip)

    // --- THE CHECK ----------------------------------------------------------

    /**
     * Throws [LockoutException] if a non-allow [rule]
     *  1. pins this app's own uid,
     *  2. has no uid selector and is not at [RuleTier.PANIC] (only while
     *     [ownUid] is set), or
     *  3. targets a loopback or link-local cidr.
     *
     * Allow rules always pass.
     */
    fun check(rule: FirewallRule) {
        val self = ownUid
        if (rule.action != Decision.ALLOW && self != null && rule.uid != null && rule.uid == self) {
            // Predicate 1.
            throw LockoutException(
                "rule ${rule.id} would ${rule.action} this app's own uid ($self); " +
                    "that would make the firewall unreachable from its own UI",
            )
        }
        if (rule.action != Decision.ALLOW && self != null && rule.uid == null) {
            // Predicate 2: an unscoped DROP/REJECT not at PANIC tier
            // would deny all matched traffic without a uid selector.
            if (rule.tier != RuleTier.PANIC) {
                throw LockoutException(
                    "rule ${rule.id} is an unscoped ${rule.action} at tier ${rule.tier}; " +
                        "only RuleTier.PANIC may deny without a uid selector",
                )
            }
        }
        val cidr = rule.cidr
        if (rule.action != Decision.ALLOW && cidr != null && isImmutablyAllowed(cidr.addr)) {
            // Predicate 3.
            throw LockoutException(
                "rule ${rule.id} would ${rule.action} loopback/link-local " +
                    "(${cidr.addr}/${cidr.len}); local scopes are immutably allowed",
            )
        }
    }
}
