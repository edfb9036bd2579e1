package org.dalbelio.phonesentry.inventory

/**
 * Package names that have a specific device *role* or *state*, gathered once
 * so per-package flag computation stays a cheap set-membership lookup.
 *
 * Signals that could not be read are listed in [unavailableSignals].
 */
data class DeviceRoleSignals(
    /** The package currently set as the active wallpaper, if any. */
    val currentWallpaperPackage: String? = null,
    /** Packages that declare a `WallpaperService`. */
    val wallpaperServicePackages: Set<String> = emptySet(),
    /** Packages that provide an enabled input method (IME). */
    val enabledImePackages: Set<String> = emptySet(),
    /** Packages that provide an enabled accessibility service. */
    val enabledAccessibilityPackages: Set<String> = emptySet(),
    /** Packages that hold a special role. */
    val roleHolderPackages: Set<String> = emptySet(),
    /** Packages registered as device-admin components. */
    val deviceAdminPackages: Set<String> = emptySet(),
    /** Packages that provide an eUICC (embedded SIM) service. */
    val euiccServicePackages: Set<String> = emptySet(),
    /** Packages that are Mainline modules. */
    val mainlineModulePackages: Set<String> = emptySet(),
    /** Packages that declare a shared library. */
    val sharedLibraryDeclaringPackages: Set<String> = emptySet(),
    /** Package names of installed APEX modules. */
    val apexPackages: Set<String> = emptySet(),
    /** Signal names that could not be read. */
    val unavailableSignals: Set<String> = emptySet(),
)
