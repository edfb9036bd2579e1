/*
 * Content-type lambda that returns null for every row, whatever its contents.
 */
package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.inventory.PackageRow

private object ReadyStateNullContentType : (PackageRow) -> Any? {
    override fun invoke(item: PackageRow) = null
}
