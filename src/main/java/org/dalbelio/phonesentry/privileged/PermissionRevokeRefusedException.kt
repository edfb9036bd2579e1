package org.dalbelio.phonesentry.privileged

/** Raised when a runtime-permission revoke is refused, carrying the permission and the reason. */
class PermissionRevokeRefusedException(val permission: String, val reason: String) : IllegalStateException("Refusing to revoke $permission: $reason")
