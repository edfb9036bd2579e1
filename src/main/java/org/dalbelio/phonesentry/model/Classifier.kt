package org.dalbelio.phonesentry.model

/**
 * Pure classifier. Consumes only [PackageFacts] and returns a [RiskVerdict] with a fixed
 * taxonomy reason string.
 *
 * Evaluation is a strict priority chain: the first matching rule wins, so a NEVER rule can
 * never be masked by anything further down the chain.
 */
object Classifier {
    /** Rule set version. */
    const val RULE_SET_VERSION = 1

    /**
     * Rule order decides which reason is reported. The denylist runs before the uid check, so a
     * denylisted package with a uid below 10000 reports the denylist rule. The package name is not
     * trimmed here.
     */
    fun classify(facts: PackageFacts): RiskVerdict {
        // ===== Denylist: runs before everything. =====
        BootCriticalDenylist.ruleFor(facts.packageName)?.let { return RiskVerdict.never(it) }

        // ===== Hard preconditions (facts-backed). =====
        if (facts.uid < PackageFacts.FIRST_APPLICATION_UID) return RiskVerdict.never("NEVER/system-uid(${facts.uid} < 10000)")
        if (facts.isPlatformSigned) return RiskVerdict.never("NEVER/platform-signed")
        if (facts.isPersistent) return RiskVerdict.never("NEVER/flag-persistent")
        if (facts.isApex || facts.isModule) return RiskVerdict.never("NEVER/apex-or-mainline-module")
        if (facts.isOverlay) return RiskVerdict.never("NEVER/rro-overlay")
        if (facts.isCurrentWallpaper) return RiskVerdict.never("NEVER/active-wallpaper-provider")
        if (facts.declaresWallpaperService) return RiskVerdict.never("NEVER/declares-wallpaper-service")
        if (facts.isEnabledIme) return RiskVerdict.never("NEVER/enabled-input-method")
        if (facts.isEnabledAccessibilityService) return RiskVerdict.never("NEVER/enabled-accessibility-service")
        if (facts.isRoleHolder) return RiskVerdict.never("NEVER/role-holder")
        if (facts.isDeviceAdmin) return RiskVerdict.never("NEVER/active-device-admin")
        if (facts.isEuiccService) return RiskVerdict.never("NEVER/euicc-esim-service")
        // Shared library: declaring one with current dependents is a NEVER; declaring one WITHOUT
        // current dependents is RISKY (see below).
        if (facts.providesSharedLibrary && facts.dependentPackageCount > 0) {
            // The count is embedded in the reason, so 3 dependents gives
            // "NEVER/shared-library-with-3-dependents".
            return RiskVerdict.never("NEVER/shared-library-with-${facts.dependentPackageCount}-dependents")
        }

        // ===== Heuristic default classification. =====
        if (facts.sharedUserId != null) return RiskVerdict.risky("RISKY/shared-uid(${facts.sharedUserId})")
        // This is reached only when dependentPackageCount is 0 or less, because the positive case
        // returned above.
        if (facts.providesSharedLibrary) {
            return RiskVerdict.risky("RISKY/declares-shared-library-no-current-dependents")
        }
        // The shared-uid rule comes first, so a headless system package with a shared UID reports
        // shared-uid.
        if (facts.isSystem && !facts.hasLauncherIntent) {
            return RiskVerdict.risky("RISKY/headless-system-package")
        }
        // Only system packages that have a launcher intent get here.
        if (facts.isSystem) return RiskVerdict.caution("CAUTION/system-package-with-launcher")
        return RiskVerdict.safe("SAFE/user-installed-package")
    }
}
