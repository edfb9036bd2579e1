package org.dalbelio.phonesentry.model

import org.junit.Assert.assertEquals
import org.junit.Test

class ClassifierTest {
    private fun classify(pkg: String, configure: PackageFacts.Builder.() -> Unit = {}) =
        Classifier.classify(PackageFacts.of(pkg, configure))

    @Test
    fun denylistRunsBeforeEveryOtherRule() {
        // A denylisted name wins over a low uid and a role; exact entries and dotted prefixes both match.
        assertEquals(
            RiskVerdict.never("NEVER/denylist:exact(com.android.systemui)"),
            classify("com.android.systemui") { uid = 1000; isRoleHolder = true },
        )
        assertEquals("NEVER/denylist:prefix(com.android.hardware.*)", classify("com.android.hardware.usb").rule)
        assertEquals(RiskTier.SAFE, classify("com.android.hardwarex").tier)
    }

    private fun guard(rule: String, configure: PackageFacts.Builder.() -> Unit) = rule to configure

    @Test
    fun neverGuardsProtectRoleHoldersAndOtherLoadBearingPackages() {
        val cases = listOf(
            guard("NEVER/role-holder") { isRoleHolder = true },
            guard("NEVER/enabled-input-method") { isEnabledIme = true },
            guard("NEVER/active-device-admin") { isDeviceAdmin = true },
            guard("NEVER/system-uid(1001 < 10000)") { uid = 1001 },
            guard("NEVER/shared-library-with-3-dependents") { providesSharedLibrary = true; dependentPackageCount = 3 },
        )
        for ((rule, configure) in cases) {
            // A user-installed launcher app would be SAFE without the guard.
            assertEquals(RiskVerdict.never(rule), classify("com.example.app") { hasLauncherIntent = true; configure() })
        }
    }

    @Test
    fun heuristicTiersSplitUserAndSystemPackages() {
        assertEquals(RiskVerdict.safe("SAFE/user-installed-package"), classify("com.example.game"))
        assertEquals(
            RiskVerdict.caution("CAUTION/system-package-with-launcher"),
            classify("com.vendor.gallery") { isSystem = true; hasLauncherIntent = true },
        )
        assertEquals(RiskTier.RISKY, classify("com.vendor.agent") { isSystem = true }.tier)
        assertEquals(RiskTier.RISKY, classify("com.example.lib") { providesSharedLibrary = true }.tier)
    }
}
