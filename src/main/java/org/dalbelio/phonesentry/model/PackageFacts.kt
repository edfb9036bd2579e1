package org.dalbelio.phonesentry.model

/**
 * Observed, factual data about a single installed package. This class holds facts only: no risk
 * analysis, scoring, keyword matching, or recommendations.
 *
 * Nullable fields hold null when the value is unknown.
 */
data class PackageFacts(
    // Identity / OS-side
    val packageName: String,
    val uid: Int,
    /** User-facing label, or the package name as a fallback. */
    val label: String,
    /** Baseline APK path (ApplicationInfo.sourceDir). */
    val sourceDir: String,
    val isPlatformSigned: Boolean,
    val isPersistent: Boolean,
    val isApex: Boolean,
    val isModule: Boolean,
    val isOverlay: Boolean,

    // Roles / surfaces
    /** Bundled system software. */
    val isSystem: Boolean,
    /** Declares a WallpaperService that can drive a live wallpaper. */
    val declaresWallpaperService: Boolean,
    /** Is the package that currently supplies the active wallpaper. */
    val isCurrentWallpaper: Boolean,
    val isEnabledIme: Boolean,
    val isEnabledAccessibilityService: Boolean,
    val isRoleHolder: Boolean,
    val isDeviceAdmin: Boolean,
    /** Advertises an EuiccService (eUICC / carrier profile plumbing). */
    val isEuiccService: Boolean,
    /** Provides a shared library other packages depend on. */
    val providesSharedLibrary: Boolean,
    /** Number of installed packages reporting this one as a dependency (reverse deps). */
    val dependentPackageCount: Int,
    val hasLauncherIntent: Boolean,

    // Metadata
    /** sharedUserId label, if this package joins a shared UID. */
    val sharedUserId: String?,
    val versionName: String?,
    val versionCode: Long,
    val enabledState: PackageEnabledState,
    val declaredEnabledInManifest: Boolean,
    val firstInstallTimeMillis: Long,
    val lastUpdateTimeMillis: Long,
    /** APK size in bytes. */
    val apkSizeBytes: Long,

    /** Permission names this app requests (manifest). */
    val requestedPermissions: List<String>,
    /** Granted permission names. */
    val grantedPermissions: List<String>,

    /** Installer package, if known. */
    val installerPackage: String?,
) {
    /**
     * In displayLabelFor, a label made only of control characters, such as "\n\t", becomes two
     * spaces, trims to empty and shows the package name instead. A null label does the same.
     */
    companion object {
        /** First UID handed to ordinary apps; lower UIDs are framework/platform uids. */
        const val FIRST_APPLICATION_UID: Int = 10000

        /** Control / BOM characters replaced in a label before display. */
        private val CONTROL_CHARS = Regex("[\\p{Cntrl}\\uFEFF]")

        /**
         * Turns a raw app label into what is shown to the user: replaces control chars/newlines with
         * spaces, trims, and never returns blank (falls back to [packageName] for missing or empty labels).
         */
        fun displayLabelFor(label: String?, packageName: String): String =
            label?.replace(CONTROL_CHARS, " ")?.trim().orEmpty().ifEmpty { packageName }

        /** Start a [Builder] for [packageName], apply [configure] and build the facts. */
        fun of(packageName: String, configure: Builder.() -> Unit = {}): PackageFacts =
            Builder(packageName).apply(configure).build()
    }

    /** The display form of [label], see [displayLabelFor]. */
    val displayLabel: String get() = displayLabelFor(label, packageName)

    /**
     * Effective "is enabled" derived from [enabledState]:
     *  - ENABLED / DISABLED_UNTIL_USED → enabled
     *  - DISABLED / DISABLED_USER      → not enabled
     *  - DEFAULT / UNKNOWN             → fall back to [declaredEnabledInManifest]
     */
    val isEffectivelyEnabled: Boolean
        get() = when (enabledState) {
            // DISABLED_UNTIL_USED still counts as enabled here.
            PackageEnabledState.ENABLED, PackageEnabledState.DISABLED_UNTIL_USED -> true
            PackageEnabledState.DISABLED, PackageEnabledState.DISABLED_USER -> false
            // Only these two states consult the manifest flag; an explicit enable or disable
            // always overrides it.
            PackageEnabledState.DEFAULT, PackageEnabledState.UNKNOWN -> declaredEnabledInManifest
        }

    /**
     * Builder for constructing packages by specifying only the fields of interest;
     * everything else has a default.
     */
    class Builder(private val packageName: String) {
        /**
         * The default UID is 10000, the first ordinary-app UID, so built facts fall outside the
         * framework UID range unless set lower.
         */
        var uid: Int = FIRST_APPLICATION_UID
        /**
         * Matches the label fallback described on PackageFacts, so the default is never blank.
         */
        var label: String = packageName
        var sourceDir: String = ""
        var isPlatformSigned: Boolean = false
        var isPersistent: Boolean = false
        var isApex: Boolean = false
        var isModule: Boolean = false
        var isOverlay: Boolean = false
        var isSystem: Boolean = false
        var declaresWallpaperService: Boolean = false
        var isCurrentWallpaper: Boolean = false
        var isEnabledIme: Boolean = false
        var isEnabledAccessibilityService: Boolean = false
        var isRoleHolder: Boolean = false
        var isDeviceAdmin: Boolean = false
        var isEuiccService: Boolean = false
        var providesSharedLibrary: Boolean = false
        var dependentPackageCount: Int = 0
        var hasLauncherIntent: Boolean = false
        /**
         * Null means the package joins no shared UID.
         */
        var sharedUserId: String? = null
        /**
         * Null means the version name is unknown.
         */
        var versionName: String? = null
        var versionCode: Long = 0L
        /**
         * UNKNOWN is one of the states that fall back to declaredEnabledInManifest in
         * isEffectivelyEnabled.
         */
        var enabledState: PackageEnabledState = PackageEnabledState.UNKNOWN
        /**
         * Defaults to true, so with the UNKNOWN state below, facts built without setting either
         * field count as effectively enabled.
         */
        var declaredEnabledInManifest: Boolean = true
        var firstInstallTimeMillis: Long = 0L
        var lastUpdateTimeMillis: Long = 0L
        var apkSizeBytes: Long = 0L
        /**
         * Both permission lists start empty rather than null. The list given here is passed to the
         * facts as is.
         */
        var requestedPermissions: List<String> = emptyList()
        var grantedPermissions: List<String> = emptyList()
        /**
         * Null means the installer is unknown.
         */
        var installerPackage: String? = null

        /**
         * Each call reads the builder's current values, so one builder can produce several
         * variants. Later changes do not alter facts already built, except through a list that is
         * still shared.
         */
        fun build() = PackageFacts(
            packageName = packageName,
            uid = uid,
            label = label,
            sourceDir = sourceDir,
            isPlatformSigned = isPlatformSigned,
            isPersistent = isPersistent,
            isApex = isApex,
            isModule = isModule,
            isOverlay = isOverlay,
            isSystem = isSystem,
            declaresWallpaperService = declaresWallpaperService,
            isCurrentWallpaper = isCurrentWallpaper,
            isEnabledIme = isEnabledIme,
            isEnabledAccessibilityService = isEnabledAccessibilityService,
            isRoleHolder = isRoleHolder,
            isDeviceAdmin = isDeviceAdmin,
            isEuiccService = isEuiccService,
            providesSharedLibrary = providesSharedLibrary,
            dependentPackageCount = dependentPackageCount,
            hasLauncherIntent = hasLauncherIntent,
            sharedUserId = sharedUserId,
            versionName = versionName,
            versionCode = versionCode,
            enabledState = enabledState,
            declaredEnabledInManifest = declaredEnabledInManifest,
            firstInstallTimeMillis = firstInstallTimeMillis,
            lastUpdateTimeMillis = lastUpdateTimeMillis,
            apkSizeBytes = apkSizeBytes,
            requestedPermissions = requestedPermissions,
            grantedPermissions = grantedPermissions,
            installerPackage = installerPackage,
        )
    }
}
