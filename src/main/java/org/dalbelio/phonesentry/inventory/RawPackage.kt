package org.dalbelio.phonesentry.inventory

/**
 * Everything read off the device for one package, in one flat record.
 *
 * Fields are grouped by topic, so that when one of them is wrong it is quick to find where it
 * came from.
 */
data class RawPackage(
    // --- identity ---------------------------------------------------------------------------
    val packageName: String,
    val uid: Int = 0,
    /** Label, best-effort. Null when it could not be loaded, so a failed load does not kill the scan. */
    val rawLabel: String? = null,
    val sourceDir: String = "",

    // --- system-ness, the two independent signals -------------------------------------------
    /** ApplicationInfo.FLAG_SYSTEM. */
    val hasSystemFlag: Boolean = false,
    /** ApplicationInfo.FLAG_PERSISTENT. */
    val hasPersistentFlag: Boolean = false,

    // --- declared state ---------------------------------------------------------------------
    val declaredEnabledInManifest: Boolean = true,
    /** COMPONENT_ENABLED_STATE_* value. */
    val enabledSetting: Int = 0,

    // --- versions ---------------------------------------------------------------------------
    val versionName: String? = null,
    val versionCode: Long = 0,

    // --- install provenance -----------------------------------------------------------------
    val firstInstallTimeMillis: Long = 0,
    val lastUpdateTimeMillis: Long = 0,

    // --- size -------------------------------------------------------------------------------
    /** 0 if unknown. */
    val apkSizeBytes: Long = 0,

    // --- permissions ------------------------------------------------------------------------
    val requestedPermissions: List<String> = emptyList(),
    val grantedPermissions: List<String> = emptyList(),

    // --- launcher ---------------------------------------------------------------------------
    val hasLauncherIntent: Boolean = false,

    // --- topology ---------------------------------------------------------------------------
    /** Non-null means this package shares its uid with others, which is safety-critical info. */
    val sharedUserId: String? = null,
    val installerPackage: String? = null,

    // --- signing ----------------------------------------------------------------------------
    val isPlatformSigned: Boolean = false,

    // --- shared libraries -------------------------------------------------------------------
    val sharedLibraryApkPaths: List<String> = emptyList(),
)
