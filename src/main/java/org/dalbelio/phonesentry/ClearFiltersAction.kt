/*
 * Exposes onClearFilters of one bound PackageListViewModel as a Function0. The receiver is cast on
 * each call, so a receiver of the wrong type fails only when invoked.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.packages.PackageListViewModel

private class ClearFiltersAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PackageListViewModel::class.java,
    "onClearFilters",
    "onClearFilters()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as PackageListViewModel).onClearFilters()
}
