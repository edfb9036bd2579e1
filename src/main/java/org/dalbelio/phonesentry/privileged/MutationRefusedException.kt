package org.dalbelio.phonesentry.privileged

/**
 * Raised when a mutation request names a package this build refuses to act on. Unlike
 * [PermissionRevokeRefusedException], which rejects a *setting*, this rejects the *package itself*.
 */
class MutationRefusedException(val packageName: String, message: String) : IllegalStateException(message)
