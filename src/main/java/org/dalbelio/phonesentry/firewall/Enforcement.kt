package org.dalbelio.phonesentry.firewall

/**
 * How a [Decision] is *enforced*: the decision is what to do with a flow; the
 * enforcement is the on-the-wire tactic used to do it.
 */
enum class Enforcement {
    /** Forward the packet. */
    FORWARD,

    /** Drop the packet with no response — nothing is written back to the device. */
    SILENT_DROP,

    /** Synthesise a TCP RST toward the app for a fast "connection refused". */
    SYNTHESISE_TCP_RST,

    /** Synthesise a DNS NXDOMAIN answer for a blocked DNS query. */
    SYNTHESISE_NXDOMAIN,
}
