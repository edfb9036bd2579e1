/*
 * Standard IP protocol numbers, as in the IPv4 protocol field.
 */
package org.dalbelio.phonesentry.firewall

object Proto {
    const val ICMP = 1
    const val TCP = 6
    const val UDP = 17
    const val ICMPV6 = 58
}
