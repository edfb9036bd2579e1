package org.dalbelio.phonesentry.privileged

import android.content.Context
import org.dalbelio.phonesentry.model.cpu.AppIdentity

/** Resolves a uid to the packages that own it, with display labels cached per package name. */
class UidPackageResolver(context: Context) {
    private val pm = context.applicationContext.packageManager
    /**
     * Entries are never evicted; each package's label is read once for this resolver's lifetime.
     */
    private val labelCache = HashMap<String, String>()

    /** Packages owned by [uid] with their labels. Empty when the package manager
     * reports none or the lookup fails. */
    fun resolve(uid: Int): List<AppIdentity> {
        // Unknown uids yield null from getPackagesForUid, returned as an empty list.
        val pkgs = runCatching { pm.getPackagesForUid(uid) }.getOrNull() ?: return emptyList()
        return pkgs.map { AppIdentity(packageName = it, label = labelFor(it)) }
    }

    /** Falls back to the package name when the label can't be read. */
    private fun labelFor(pkg: String): String =
        labelCache.getOrPut(pkg) {
            // The package-name fallback is cached too, so a failed label read is not retried.
            runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                .getOrDefault(pkg)
        }
}
