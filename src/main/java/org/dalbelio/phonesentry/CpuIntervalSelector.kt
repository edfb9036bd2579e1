/*
 * Exposes onIntervalSelected of one bound CpuUsageViewModel as a Function1 over Long. The J in the
 * descriptor marks the primitive long parameter.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.cpu.CpuUsageViewModel

private class CpuIntervalSelector(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    CpuUsageViewModel::class.java,
    "onIntervalSelected",
    "onIntervalSelected(J)V",
    0,
), Function1<Long, Any?> {
    /**
     * The boxed Long argument is unboxed for the call and otherwise passed through unchanged.
     */
    override fun invoke(intervalMillis: Long) = (receiver as CpuUsageViewModel).onIntervalSelected(intervalMillis)
}
