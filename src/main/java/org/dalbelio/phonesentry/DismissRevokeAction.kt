/*
 * Exposes onDismissRevoke of one bound PermissionAuditViewModel as a Function0. Each invoke casts
 * the receiver and calls that method.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel

private class DismissRevokeAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PermissionAuditViewModel::class.java,
    "onDismissRevoke",
    "onDismissRevoke()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as PermissionAuditViewModel).onDismissRevoke()
}
