/*
 * Turns a per-row key lambda into an index-based one by looking up items[i] first.
 */
package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.inventory.PackageRow

private class ReadyStateKeyFunction(
    private val key: (PackageRow) -> Any,
    private val items: List<PackageRow>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
