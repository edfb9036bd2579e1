/*
 * Binds PermissionAuditViewModel.onViewModeSelected to one receiver as a Function1 and forwards
 * the chosen AuditViewMode unchanged. The arity 1 and the descriptor string passed to the
 * superclass describe that same method.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.auditor.AuditViewMode
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel

private class AuditViewModeSelector(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    PermissionAuditViewModel::class.java,
    "onViewModeSelected",
    "onViewModeSelected(Lorg/dalbelio/phonesentry/ui/auditor/AuditViewMode;)V",
    0,
), Function1<AuditViewMode, Any?> {
    override fun invoke(mode: AuditViewMode) = (receiver as PermissionAuditViewModel).onViewModeSelected(mode)
}
