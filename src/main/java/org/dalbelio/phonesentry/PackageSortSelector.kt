/*
 * Exposes onSortSelected of one bound PackageListViewModel as a Function1 that forwards the given
 * PackageSort unchanged. The descriptor names the PackageSort type from the inventory package,
 * which matches the imported type.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.inventory.PackageSort
import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

private class PackageSortSelector(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    PackageListViewModel::class.java,
    "onSortSelected",
    "onSortSelected(Lorg/dalbelio/phonesentry/inventory/PackageSort;)V",
    0,
), Function1<PackageSort, Any?> {
    override fun invoke(sort: PackageSort) = (receiver as PackageListViewModel).onSortSelected(sort)
}
