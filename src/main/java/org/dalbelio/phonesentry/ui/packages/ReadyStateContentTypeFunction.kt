/*
 * Turns a per-row content-type lambda into an index-based one by looking up items[i] first.
 */
package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.inventory.PackageRow

private class ReadyStateContentTypeFunction(
    private val contentType: (PackageRow) -> Any?,
    private val items: List<PackageRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
