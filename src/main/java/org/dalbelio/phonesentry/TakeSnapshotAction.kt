/*
 * Exposes onTakeSnapshot of one bound BootDiffViewModel as a Function0. Each invoke casts the
 * receiver and calls that method with no arguments.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.bootdiff.BootDiffViewModel

private class TakeSnapshotAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    BootDiffViewModel::class.java,
    "onTakeSnapshot",
    "onTakeSnapshot()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as BootDiffViewModel).onTakeSnapshot()
}
