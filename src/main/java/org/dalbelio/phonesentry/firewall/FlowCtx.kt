/*
 * Holds the facts about one connection that rules are checked against. conditionMask turns the
 * screen, foreground, transport, roaming and metered fields into one bit set of Condition flags.
 * The companion's `of` creates a Builder with defaults, runs the caller's configure block on it,
 * then builds an immutable FlowCtx.
 */
package org.dalbelio.phonesentry.firewall

/**
 * Evaluation context for one connection / packet flow.
 */
data class FlowCtx(
    val uid: Int,
    val packageHint: String?,
    val proto: Int,                 // IP protocol number
    val dstIp: IpAddr,
    val dstPort: Int,
    val srcPort: Int,
    val domain: String?,
    val transport: NetTransport,
    val metered: Boolean,
    val roaming: Boolean,
    val screenOn: Boolean,
    val appForeground: Boolean,
    val nowEpochMs: Long,
) {
    /** Bit set of the network/device conditions that currently hold for this flow. */
    val conditionMask: Int
        get() {
            // Each flag is set on its own, so a metered cellular flow with the screen off gives
            // SCREEN_OFF or CELLULAR or METERED. WIFI and CELLULAR never both appear, and
            // ETHERNET, VPN and OTHER add no transport bit.
            var m = 0
            if (!screenOn) m = m or Condition.SCREEN_OFF
            if (!appForeground) m = m or Condition.APP_BACKGROUND
            if (transport == NetTransport.CELLULAR) m = m or Condition.CELLULAR
            if (transport == NetTransport.WIFI) m = m or Condition.WIFI
            if (roaming) m = m or Condition.ROAMING
            if (metered) m = m or Condition.METERED
            return m
        }

    companion object {
        const val UID_UNKNOWN = -1

        /**
         * Example: of(uid, ip) { dstPort = 53 } gives port 53 and keeps every other Builder
         * default.
         */
        fun of(uid: Int, dstIp: IpAddr, configure: Builder.() -> Unit = {}): FlowCtx =
            Builder(uid, dstIp).apply(configure).build()
    }

    /**
     * uid and dstIp are fixed when the Builder is created; the other fields default to a
     * foreground TCP flow to port 443 over unmetered Wi-Fi, with time 0.
     */
    class Builder(private val uid: Int, private val dstIp: IpAddr) {
        var packageHint: String? = null
        var proto: Int = PROTO_TCP
        var dstPort: Int = 443
        var srcPort: Int = 40000
        var domain: String? = null
        var transport: NetTransport = NetTransport.WIFI
        var metered: Boolean = false
        var roaming: Boolean = false
        var screenOn: Boolean = true
        var appForeground: Boolean = true
        var nowEpochMs: Long = 0

        fun build(): FlowCtx = FlowCtx(
            uid = uid, packageHint = packageHint, proto = proto, dstIp = dstIp,
            dstPort = dstPort, srcPort = srcPort, domain = domain, transport = transport,
            metered = metered, roaming = roaming, screenOn = screenOn,
            appForeground = appForeground, nowEpochMs = nowEpochMs,
        )
    }
}
