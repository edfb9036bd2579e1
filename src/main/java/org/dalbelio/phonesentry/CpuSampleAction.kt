/*
 * Exposes sample of one bound CpuUsageViewModel as a Function0, calling it with no arguments each
 * time it is invoked.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.cpu.CpuUsageViewModel

private class CpuSampleAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    CpuUsageViewModel::class.java,
    "sample",
    "sample()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as CpuUsageViewModel).sample()
}
