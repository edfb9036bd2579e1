/*
 * Holds one uid's CPU share with the apps resolved for it, and derives its display text from the
 * first identity.
 */
package org.dalbelio.phonesentry.model.cpu

/** CPU usage percent of the host thread capacity consumed, 0.0 - 100.0. */
data class AppCpuUsage(
    val uid: Int,
    val cpuPercent: Double,
    val processCount: Int,
    val identities: List<AppIdentity>,
    val fallbackName: String,
) {
    val sharedUid: Boolean get() = identities.size > 1

    /**
     * A blank first label falls back to fallbackName, then, if that is also blank, to "uid 1000"
     * for uid 1000.
     */
    val primaryLabel: String
        get() = identities.firstOrNull()?.label?.takeIf { it.isNotBlank() }
            ?: fallbackName.ifBlank { "uid $uid" }

    val primaryPackage: String
        get() = identities.firstOrNull()?.packageName ?: "uid:$uid"

    val additionalPackageCount: Int get() = (identities.size - 1).coerceAtLeast(0)
}
