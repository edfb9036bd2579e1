package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.model.auditor.PermissionGroup
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel

/**
 * Passes two Strings and a PermissionGroup through in order. The two Strings share a type, so
 * swapping packageName and label would still compile.
 */
private class PermissionRevokeRequester(receiver: Any?) : FunctionReferenceImpl(
    3,
    receiver,
    PermissionAuditViewModel::class.java,
    "onRequestRevoke",
    "onRequestRevoke(Ljava/lang/String;Ljava/lang/String;Lorg/dalbelio/phonesentry/model/auditor/PermissionGroup;)V",
    0,
), Function3<String, String, PermissionGroup, Any?> {
    override fun invoke(packageName: String, label: String, group: PermissionGroup) =
        (receiver as PermissionAuditViewModel).onRequestRevoke(packageName, label, group)
}
