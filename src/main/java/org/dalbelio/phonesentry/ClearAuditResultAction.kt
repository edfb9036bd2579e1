/*
 * Exposes onClearResult of one bound PermissionAuditViewModel as a Function0. Each invoke casts
 * the receiver and calls that method with no arguments.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel

private class ClearAuditResultAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PermissionAuditViewModel::class.java,
    "onClearResult",
    "onClearResult()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as PermissionAuditViewModel).onClearResult()
}
