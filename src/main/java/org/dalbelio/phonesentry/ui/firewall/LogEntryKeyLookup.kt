/*
 * Turns a per-item key function into an index-to-key lookup over a fixed list of connection log
 * entries.
 */
package org.dalbelio.phonesentry.ui.firewall

import org.dalbelio.phonesentry.netcapture.ConnectionLogEntry

/**
 * The key function here may not return null, unlike ItemKeyLookup.
 */
internal class LogEntryKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<ConnectionLogEntry>,
) : Function1<Int, Any?> {
    /**
     * Reads items[index], so an index outside the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
