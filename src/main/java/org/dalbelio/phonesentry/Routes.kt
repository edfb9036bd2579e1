/*
 * Defines navigation route strings; only the package detail route takes an argument, which
 * packageDetail fills in.
 */
package org.dalbelio.phonesentry

import android.net.Uri

object Routes {
    const val ARG_PACKAGE_NAME = "packageName"

    const val DASHBOARD = "dashboard"
    const val PACKAGES = "packages"
    /**
     * The placeholder name matches ARG_PACKAGE_NAME, the argument key.
     */
    const val PACKAGE_DETAIL = "packages/{$ARG_PACKAGE_NAME}"
    const val DISABLE = "disable"
    const val AUDITOR = "auditor"
    const val BACKUP = "backup"
    const val BOOTDIFF = "bootdiff"
    const val PRIVACY = "privacy"
    const val MODELS = "models"
    const val UPDATE = "update"
    const val SHIZUKU = "shizuku"
    const val CPU = "cpu"
    const val VPN = "vpn"
    const val FIREWALL = "firewall"

    /**
     * Uri.encode keeps the name in one segment: "a/b" yields "packages/a%2Fb".
     */
    fun packageDetail(packageName: String): String = "packages/${Uri.encode(packageName)}"
}
