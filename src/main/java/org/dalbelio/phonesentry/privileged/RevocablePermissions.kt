package org.dalbelio.phonesentry.privileged

import android.Manifest

import org.dalbelio.phonesentry.model.auditor.PermissionCatalog

/**
 * The single source of truth for which permissions Phone Sentry will *offer to
 * revoke*.
 *
 * This is an allowlist-by-construction: only permissions in the auditor catalog can
 * ever be offered. Special-access permissions are excluded, and the app never offers
 * to strip its own.
 */
object RevocablePermissions {

    /** Special-access permissions Settings manages, not the pm-grant toggle. */
    val SPECIAL_ACCESS: Set<String> = setOf(
        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Manifest.permission.SYSTEM_ALERT_WINDOW,
    )

    /**
     * Why [permission] on [packageName] must not be revoked, or null if it may be
     * offered. [selfPackage] is the app's own id.
     */
    fun refusalReason(packageName: String, permission: String, selfPackage: String): String? = when {
        // The self check comes first, so the app's own package is refused even for catalog
        // permissions.
        packageName == selfPackage -> "Phone Sentry will not revoke its own permissions."
        // This is what limits offers to the catalog: blank names and anything PermissionCatalog
        // has no group for are refused.
        permission.isBlank() || PermissionCatalog.groupOf(permission) == null ->
            "Not a recognised sensitive permission."
        // A catalog permission is still refused here when Settings manages it as special access.
        permission in SPECIAL_ACCESS ->
            "This is a special-access setting; change it in Android Settings, not here."
        else -> null
    }

    /**
     * True exactly when refusalReason is null, so the two never disagree.
     */
    fun isRevocable(packageName: String, permission: String, selfPackage: String): Boolean =
        refusalReason(packageName, permission, selfPackage) == null
}
