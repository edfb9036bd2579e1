/*
 * Inclusive port interval, checked on construction: ends in 0..65535, from not above to.
 */
package org.dalbelio.phonesentry.firewall

data class PortRange(val from: Int, val to: Int) {
    init {
        require(from in 0..65535 && to in 0..65535 && from <= to) { "bad port range $from..$to" }
    }

    fun contains(port: Int): Boolean = port in from..to
}
