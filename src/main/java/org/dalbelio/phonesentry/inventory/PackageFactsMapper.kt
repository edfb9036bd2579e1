package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.PackageEnabledState
import org.dalbelio.phonesentry.model.PackageFacts

/**
 * Pure mapping from a decoded [RawPackage] plus device [DeviceRoleSignals] to
 * [PackageFacts]. Holds the heuristics for flags that are not read directly:
 *  - APEX: source path under `/apex/`, or the package appears in the installed
 *    APEX set.
 *  - Overlay (RRO): source path under an overlay/product/vendor overlay dir.
 *  - Dependents: how many other installed packages list a shared library path
 *    equal to this package's source path.
 */
object PackageFactsMapper {

    /** Source-dir markers that indicate a runtime-resource overlay (RRO). */
    private val OVERLAY_PATH_MARKERS = listOf("/overlay/", "/product/overlay", "/vendor/overlay")

    private const val APEX_PREFIX = "/apex/"

    fun toFacts(raws: List<RawPackage>, signals: DeviceRoleSignals): List<PackageFacts> {
        // Counts are built once over the full list so each package's count sees every other
        // consumer.
        val dependentCounts = dependentCounts(raws)
        return raws.map { toFacts(it, signals, dependentCounts) }
    }

    fun toFacts(
        raw: RawPackage,
        signals: DeviceRoleSignals,
        dependentCounts: Map<String, Int>,
    ): PackageFacts {
        val name = raw.packageName
        return PackageFacts.of(name) {
            uid = raw.uid
            label = PackageFacts.displayLabelFor(raw.rawLabel, name)
            sourceDir = raw.sourceDir
            isPlatformSigned = raw.isPlatformSigned
            isPersistent = raw.hasPersistentFlag

            isApex = isApex(raw.sourceDir, signals.apexPackages, name)
            isModule = name in signals.mainlineModulePackages
            isOverlay = isOverlay(raw.sourceDir)
            isSystem = raw.hasSystemFlag

            declaresWallpaperService = name in signals.wallpaperServicePackages
            // Package names are never null, so a null current wallpaper marks no package.
            isCurrentWallpaper = name == signals.currentWallpaperPackage
            isEnabledIme = name in signals.enabledImePackages
            isEnabledAccessibilityService = name in signals.enabledAccessibilityPackages
            isRoleHolder = name in signals.roleHolderPackages
            isDeviceAdmin = name in signals.deviceAdminPackages
            isEuiccService = name in signals.euiccServicePackages
            providesSharedLibrary = name in signals.sharedLibraryDeclaringPackages

            // Packages that no other package depends on are absent from the map and get 0.
            dependentPackageCount = dependentCounts[name] ?: 0
            hasLauncherIntent = raw.hasLauncherIntent

            sharedUserId = raw.sharedUserId
            versionName = raw.versionName
            versionCode = raw.versionCode
            enabledState = PackageEnabledState.fromSetting(raw.enabledSetting)
            declaredEnabledInManifest = raw.declaredEnabledInManifest
            firstInstallTimeMillis = raw.firstInstallTimeMillis
            lastUpdateTimeMillis = raw.lastUpdateTimeMillis
            apkSizeBytes = raw.apkSizeBytes
            requestedPermissions = raw.requestedPermissions
            grantedPermissions = raw.grantedPermissions
            installerPackage = raw.installerPackage
        }
    }

    /**
     * For every package, count how many other packages declare a shared library
     * whose path equals this package's source dir.
     */
    fun dependentCounts(raws: List<RawPackage>): Map<String, Int> {
        val providerBySourceDir = HashMap<String, String>(raws.size)
        for (raw in raws) {
            // Empty source dirs are skipped so an empty library path never matches; a duplicate
            // dir keeps the later package.
            if (raw.sourceDir.isNotEmpty()) providerBySourceDir[raw.sourceDir] = raw.packageName
        }
        val counts = HashMap<String, Int>()
        for (consumer in raws) {
            for (libPath in consumer.sharedLibraryApkPaths) {
                val provider = providerBySourceDir[libPath] ?: continue
                // A package listing its own APK as a library is not its own dependent.
                if (provider == consumer.packageName) continue
                // Each listed path adds one, so if A and B both list P's source dir, P gets 2.
                counts[provider] = (counts[provider] ?: 0) + 1
            }
        }
        return counts
    }

    fun isApex(sourceDir: String, apexPackages: Set<String>, packageName: String): Boolean =
        sourceDir.startsWith(APEX_PREFIX) || packageName in apexPackages

    fun isOverlay(sourceDir: String): Boolean =
        OVERLAY_PATH_MARKERS.any { sourceDir.contains(it) }
}
