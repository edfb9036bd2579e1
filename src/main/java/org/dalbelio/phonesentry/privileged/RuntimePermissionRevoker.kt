package org.dalbelio.phonesentry.privileged

/**
 * Revokes one runtime permission via the privileged shell. Injectable so the
 * orchestration can be tested with a fake.
 */
fun interface RuntimePermissionRevoker {
    /** Revokes [permission] from [packageName] for [userId]. */
    fun revoke(packageName: String, permission: String, userId: Int)
}
