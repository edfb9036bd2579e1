/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list of
 * connection log entries.
 */
package org.dalbelio.phonesentry.ui.firewall

import org.dalbelio.phonesentry.netcapture.ConnectionLogEntry

/**
 * The content type may be null for connection log entries.
 */
internal class LogEntryTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ConnectionLogEntry>,
) : Function1<Int, Any?> {
    /**
     * Reads items[index], so an out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
