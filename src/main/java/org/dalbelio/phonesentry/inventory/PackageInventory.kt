/*
 * Builds a snapshot of the installed apps and turns it into a list of PackageFacts. A single
 * enumerate call runs on the injected dispatcher, in three steps: it reads device-wide role
 * signals, then reads one RawPackage for each installed package, then passes both to
 * PackageFactsMapper. Every PackageManager or system-service lookup is wrapped in runCatching, so
 * a failing lookup gives a default value instead of ending the scan. Role-signal failures are also
 * recorded by name in unavailableSignals, so downstream code can tell a failed read from an empty
 * one.
 */
package org.dalbelio.phonesentry.inventory

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.dalbelio.phonesentry.model.PackageFacts

/**
 * Enumerates the installed packages on the device together with the compact role signals.
 *
 * The read runs on [dispatcher] (IO by default). Individual `PackageManager` lookups are guarded
 * and fall back to a default value when they throw.
 */
class PackageInventory(
    private val context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Reads every installed package plus the role signals. [onProgress] is invoked with
     * `(done, total)` as the per-package facts are collected, so callers can drive a progress bar.
     */
    suspend fun enumerate(
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): List<PackageFacts> = withContext(dispatcher) {
        val roleSignals = readRoleSignals()
        val rawPackages = readRawPackages(onProgress)
        // The loop checks for cancellation only before each package, so a cancel that arrives
        // during the last toRaw call is caught here, before the mapping runs.
        coroutineContext.ensureActive()
        PackageFactsMapper.toFacts(rawPackages, roleSignals)
    }

    private suspend fun readRawPackages(onProgress: (Int, Int) -> Unit): List<RawPackage> {
        val pm = context.packageManager
        // If the package query throws, total is 0: onProgress is never called and the result is an
        // empty list, not an error.
        val installed: List<PackageInfo> = runCatching {
            pm.getInstalledPackages(PACKAGE_FLAGS)
        }.getOrDefault(emptyList())
        // The launcher set is built once per scan, so each package needs only a set lookup rather
        // than its own intent query.
        val launchers = launcherPackages(pm)
        val total = installed.size
        val out = ArrayList<RawPackage>(total)
        // Progress counts packages visited, not packages kept. With 3 packages, one of them
        // lacking applicationInfo, the calls are (1,3), (2,3), (3,3), but out holds 2 entries.
        installed.forEachIndexed { index, info ->
            coroutineContext.ensureActive()
            toRaw(pm, info, launchers)?.let(out::add)
            onProgress(index + 1, total)
        }
        return out
    }

    private fun toRaw(pm: PackageManager, info: PackageInfo, launchers: Set<String>): RawPackage? {
        // A package without applicationInfo has no uid, flags or paths to report, so it is left
        // out of the result.
        val app = info.applicationInfo ?: return null
        // Each field falls back on its own. A failed label read gives null, a missing sourceDir
        // gives an empty path and a size of 0, and a failed enabled-setting read gives
        // UNKNOWN_ENABLED_SETTING. hasSystemFlag is also true for updated system apps.
        return RawPackage(
            packageName = info.packageName,
            uid = app.uid,
            rawLabel = runCatching { pm.getApplicationLabel(app).toString() }.getOrNull(),
            sourceDir = app.sourceDir ?: "",
            hasSystemFlag = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
            hasPersistentFlag = (app.flags and ApplicationInfo.FLAG_PERSISTENT) != 0,
            declaredEnabledInManifest = app.enabled,
            enabledSetting = runCatching { pm.getApplicationEnabledSetting(info.packageName) }
                .getOrDefault(UNKNOWN_ENABLED_SETTING),
            versionName = info.versionName,
            versionCode = longVersionCode(info),
            firstInstallTimeMillis = info.firstInstallTime,
            lastUpdateTimeMillis = info.lastUpdateTime,
            apkSizeBytes = apkSize(app.sourceDir ?: ""),
            requestedPermissions = info.requestedPermissions?.filterNotNull() ?: emptyList(),
            grantedPermissions = grantedPermissionsOf(info),
            hasLauncherIntent = info.packageName in launchers,
            sharedUserId = info.sharedUserId,
            installerPackage = installerOf(pm, info.packageName),
            isPlatformSigned = isPlatformSigned(pm, info.packageName),
            sharedLibraryApkPaths = app.sharedLibraryFiles?.filterNotNull() ?: emptyList(),
        )
    }

    /** Permissions both requested and granted (`REQUESTED_PERMISSION_GRANTED` set in `requestedPermissionsFlags`). */
    private fun grantedPermissionsOf(info: PackageInfo): List<String> {
        val requested = info.requestedPermissions ?: return emptyList()
        // Null flags yield no granted permissions, even when names were requested.
        val flags = info.requestedPermissionsFlags ?: return emptyList()
        val granted = ArrayList<String>(requested.size)
        // The arrays are walked in parallel by index. Bounding by the shorter one avoids an
        // out-of-range read: 3 names and 2 flags check only the first two.
        for (i in 0 until minOf(requested.size, flags.size)) {
            val name = requested[i]
            if (name != null && (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                granted += name
            }
        }
        return granted
    }

    /**
     * An empty path returns 0 without touching the file system. File.length also reports 0 for a
     * missing file, so size 0 does not prove the APK is empty.
     */
    private fun apkSize(path: String): Long =
        if (path.isEmpty()) 0 else runCatching { File(path).length() }.getOrDefault(0L)

    private fun longVersionCode(info: PackageInfo): Long =
        info.longVersionCode

    /**
     * Any failure, such as an unknown package, gives null, the same value as a package with no
     * recorded installer.
     */
    private fun installerOf(pm: PackageManager, packageName: String): String? =
        runCatching { pm.getInstallSourceInfo(packageName).installingPackageName }.getOrNull()

    private fun isPlatformSigned(pm: PackageManager, packageName: String): Boolean =
        runCatching {
            // The "android" package serves as the reference signer. Only an exact SIGNATURE_MATCH
            // counts, and any other result or exception gives false.
            pm.checkSignatures(PLATFORM_PACKAGE, packageName) == PackageManager.SIGNATURE_MATCH
        }.getOrDefault(false)

    /**
     * If the query throws, the set is empty and every package reports hasLauncherIntent false.
     */
    private fun launcherPackages(pm: PackageManager): Set<String> = runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Disabled launcher activities still count, so a package whose launcher entry is disabled
        // keeps hasLauncherIntent true.
        pm.queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS)
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }.getOrDefault(emptySet())

    private fun readRoleSignals(): DeviceRoleSignals {
        val pm = context.packageManager
        // A linked set keeps signal names in the order they failed and collapses repeats.
        // readRoleHolders adds to this same set.
        val unavailable = linkedSetOf<String>()

        // Runs one signal read; on failure records the signal as unavailable and uses the fallback.
        fun <T> safe(signal: String, fallback: T, block: () -> T): T =
            runCatching(block).getOrElse {
                unavailable += signal
                fallback
            }

        // A static wallpaper gives null wallpaperInfo, so the result is null. Because that is not
        // an exception, the signal is not marked unavailable.
        val wallpaperPackage = safe(SIGNAL_WALLPAPER, null) {
            WallpaperManager.getInstance(context).wallpaperInfo?.packageName
        }
        val wallpaperPackages = safe(SIGNAL_WALLPAPER_SERVICES, emptySet()) {
            servicePackages(pm, WALLPAPER_SERVICE_INTENT)
        }
        val imePackages = safe(SIGNAL_IME, emptySet()) {
            (context.getSystemService(InputMethodManager::class.java))
                ?.enabledInputMethodList?.map { it.packageName }?.toSet().orEmpty()
        }
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, not just one.
        val accessibilityPackages = safe(SIGNAL_ACCESSIBILITY, emptySet()) {
            val am = context.getSystemService(AccessibilityManager::class.java)
            am?.getEnabledAccessibilityServiceList(FEEDBACK_ALL_MASK)
                ?.mapNotNull { it.resolveInfo?.serviceInfo?.packageName }?.toSet().orEmpty()
        }
        // The role holders are read outside safe because each role records its own failure name.
        val roleHolderPackages = readRoleHolders(pm, unavailable)
        val deviceAdmins = safe(SIGNAL_DEVICE_ADMIN, emptySet()) {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            dpm?.activeAdmins?.map { it.packageName }?.toSet().orEmpty()
        }
        val euiccServices = safe(SIGNAL_EUICC, emptySet()) {
            servicePackages(pm, EUICC_SERVICE_INTENT)
        }
        val mainlineModules = safe(SIGNAL_MODULES, emptySet()) {
            pm.getInstalledModules(0).mapNotNull { it.packageName }.toSet()
        }
        val systemLibraries = safe(SIGNAL_SHARED_LIBS, emptySet()) {
            // If any one library's declaring package cannot be read, the whole signal falls back
            // to empty and is marked unavailable.
            pm.getSharedLibraries(0).map { it.declaringPackage.packageName }.toSet()
        }
        // This is a second MATCH_APEX query. Only packages whose APK path lies under APEX_PREFIX
        // are kept.
        val apexApps = safe(SIGNAL_APEX, emptySet()) {
            pm.getInstalledPackages(PackageManager.MATCH_APEX)
                .filter { it.applicationInfo?.sourceDir?.startsWith(APEX_PREFIX) == true }
                .map { it.packageName }
                .toSet()
        }

        return DeviceRoleSignals(
            currentWallpaperPackage = wallpaperPackage,
            wallpaperServicePackages = wallpaperPackages,
            enabledImePackages = imePackages,
            enabledAccessibilityPackages = accessibilityPackages,
            roleHolderPackages = roleHolderPackages,
            deviceAdminPackages = deviceAdmins,
            euiccServicePackages = euiccServices,
            mainlineModulePackages = mainlineModules,
            sharedLibraryDeclaringPackages = systemLibraries,
            apexPackages = apexApps,
            unavailableSignals = unavailable,
        )
    }

    /**
     * Each role is read in its own runCatching, so one failure does not stop the other two. A
     * successful null result, meaning no holder, adds nothing and is not a failure. A package
     * holding several roles appears once.
     */
    private fun readRoleHolders(pm: PackageManager, unavailable: MutableSet<String>): Set<String> {
        val roleHolders = linkedSetOf<String>()

        runCatching {
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
        }.onSuccess { packageName ->
            packageName?.let(roleHolders::add)
        }.onFailure {
            unavailable += SIGNAL_ROLE_HOME
        }

        runCatching {
            Telephony.Sms.getDefaultSmsPackage(context)
        }.onSuccess { packageName ->
            packageName?.let(roleHolders::add)
        }.onFailure {
            unavailable += SIGNAL_ROLE_SMS
        }

        runCatching {
            context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
        }.onSuccess { packageName ->
            packageName?.let(roleHolders::add)
        }.onFailure {
            unavailable += SIGNAL_ROLE_DIALER
        }

        return roleHolders
    }

    /**
     * This helper does not catch exceptions itself; both callers wrap it in safe. Disabled
     * services are included in the match.
     */
    private fun servicePackages(pm: PackageManager, action: String): Set<String> =
        pm.queryIntentServices(Intent(action), PackageManager.MATCH_DISABLED_COMPONENTS)
            .mapNotNull { it.serviceInfo?.packageName }
            .toSet()

    private companion object {
        /** Package flags we ask for: permissions, disabled and disabled-until-used components, and APEX packages. */
        const val PACKAGE_FLAGS: Int =
            PackageManager.GET_PERMISSIONS or
                // The two disabled-component flags keep disabled packages in the list, and
                // MATCH_APEX adds APEX packages.
                PackageManager.MATCH_DISABLED_COMPONENTS or
                PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS or
                PackageManager.MATCH_APEX

        /** `PackageManager.getApplicationEnabledSetting` can fail; this keeps a sane fallback. */
        const val UNKNOWN_ENABLED_SETTING: Int = -1

        // This is an alias of the platform mask used when listing enabled accessibility services.
        const val FEEDBACK_ALL_MASK: Int = AccessibilityServiceInfo.FEEDBACK_ALL_MASK

        // These strings are used as Intent actions for the service queries in readRoleSignals.
        const val EUICC_SERVICE_INTENT: String = "android.service.euicc.EuiccService"
        const val WALLPAPER_SERVICE_INTENT: String = "android.service.wallpaper.WallpaperService"

        // Only a sourceDir starting with this prefix counts as an APEX package.
        const val APEX_PREFIX: String = "/apex/"

        // This package is the reference signer for isPlatformSigned.
        const val PLATFORM_PACKAGE: String = "android"

        // These names are the values stored in unavailableSignals. Each failing read adds exactly
        // one of them, and the three role names come from readRoleHolders.
        const val SIGNAL_WALLPAPER: String = "wallpaper"
        const val SIGNAL_WALLPAPER_SERVICES: String = "wallpaper-services"
        const val SIGNAL_IME: String = "input-methods"
        const val SIGNAL_ACCESSIBILITY: String = "accessibility-services"
        const val SIGNAL_ROLE_HOME: String = "role-home"
        const val SIGNAL_ROLE_SMS: String = "role-sms"
        const val SIGNAL_ROLE_DIALER: String = "role-dialer"
        const val SIGNAL_DEVICE_ADMIN: String = "device-admins"
        const val SIGNAL_EUICC: String = "euicc"
        const val SIGNAL_MODULES: String = "mainline-modules"
        const val SIGNAL_SHARED_LIBS: String = "shared-libraries"
        const val SIGNAL_APEX: String = "apex"
    }
}
