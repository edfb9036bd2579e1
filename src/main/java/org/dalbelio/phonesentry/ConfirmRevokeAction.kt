/*
 * Exposes onConfirmRevoke of one bound PermissionAuditViewModel as a Function0. The arity 0 and
 * the no-argument descriptor passed to the superclass match that method.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel

private class ConfirmRevokeAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PermissionAuditViewModel::class.java,
    "onConfirmRevoke",
    "onConfirmRevoke()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as PermissionAuditViewModel).onConfirmRevoke()
}
