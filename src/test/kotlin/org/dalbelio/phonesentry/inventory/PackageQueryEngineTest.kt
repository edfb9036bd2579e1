/*
 * Checks PackageQueryEngine.apply over four fixed PackageRow values, one per risk tier, comparing
 * the package names it returns in order. Tier, origin and enabled filters combine, search is
 * matched against label and package name, and each sort is checked against the sizes and update
 * times set in the facts.
 */
package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.PackageEnabledState
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskTier
import org.junit.Assert.assertEquals
import org.junit.Test

class PackageQueryEngineTest {
    // SAFE user app, CAUTION system app with launcher, RISKY headless system app (disabled), NEVER role holder.
    private val rows = PackageRow.of(
        listOf(
            PackageFacts.of("com.example.notes") { label = "Notes"; apkSizeBytes = 30; lastUpdateTimeMillis = 1 },
            PackageFacts.of("com.vendor.gallery") {
                label = "Gallery"; isSystem = true; hasLauncherIntent = true; apkSizeBytes = 10; lastUpdateTimeMillis = 3
            },
            PackageFacts.of("com.vendor.agent") {
                label = "agent"; isSystem = true; enabledState = PackageEnabledState.DISABLED_USER; apkSizeBytes = 20
            },
            PackageFacts.of("com.example.sms") { label = "Messages"; isRoleHolder = true; lastUpdateTimeMillis = 2 },
        ),
    )

    /**
     * Reduces each result to its package name, so assertions compare order as well as membership.
     */
    private fun names(query: PackageQuery) = PackageQueryEngine.apply(rows, query).map { it.packageName }

    @Test
    fun filtersCombineAndEmptyTierSetMeansAll() {
        // With no sort given, rows come riskiest first: NEVER, RISKY, CAUTION, SAFE, and the
        // filtered results below keep this order.
        assertEquals(listOf("com.example.sms", "com.vendor.agent", "com.vendor.gallery", "com.example.notes"), names(PackageQuery()))
        // An empty tier set applies no tier filter rather than matching nothing.
        assertEquals(4, names(PackageQuery(tiers = emptySet())).size)
        assertEquals(listOf("com.vendor.gallery", "com.example.notes"), names(PackageQuery(tiers = setOf(RiskTier.SAFE, RiskTier.CAUTION))))
        assertEquals(listOf("com.vendor.agent", "com.vendor.gallery"), names(PackageQuery(origin = OriginFilter.SYSTEM)))
        assertEquals(listOf("com.example.sms", "com.example.notes"), names(PackageQuery(origin = OriginFilter.USER)))
        assertEquals(listOf("com.vendor.agent"), names(PackageQuery(enabled = EnabledFilter.DISABLED)))
        assertEquals(listOf("com.vendor.gallery"), names(PackageQuery(origin = OriginFilter.SYSTEM, enabled = EnabledFilter.ENABLED)))
    }

    @Test
    fun searchMatchesLabelOrPackageIgnoringCaseAndSpaces() {
        // Surrounding spaces are trimmed and case is ignored, so GALL finds Gallery.
        assertEquals(listOf("com.vendor.gallery"), names(PackageQuery(searchText = "  GALL ")))
        // Vendor matches no label, only the two com.vendor package names.
        assertEquals(listOf("com.vendor.agent", "com.vendor.gallery"), names(PackageQuery(searchText = "Vendor")))
        // notescom is a substring of neither com.example.notes nor the label Notes, so nothing
        // matches.
        assertEquals(emptyList<String>(), names(PackageQuery(searchText = "notescom")))
    }

    @Test
    fun sortOrders() {
        assertEquals(listOf("com.example.notes", "com.vendor.gallery", "com.vendor.agent", "com.example.sms"), names(PackageQuery(sort = PackageSort.RISK_ASC)))
        // Labels compare regardless of case: lowercase agent sorts before Gallery.
        assertEquals(listOf("com.vendor.agent", "com.vendor.gallery", "com.example.sms", "com.example.notes"), names(PackageQuery(sort = PackageSort.LABEL_ASC)))
        // Sizes 30, 20 and 10 lead; the role holder has no size set and comes last.
        assertEquals(listOf("com.example.notes", "com.vendor.agent", "com.vendor.gallery", "com.example.sms"), names(PackageQuery(sort = PackageSort.SIZE_DESC)))
        // Update times 3, 2 and 1 lead; the disabled app has none set and comes last.
        assertEquals(listOf("com.vendor.gallery", "com.example.sms", "com.example.notes", "com.vendor.agent"), names(PackageQuery(sort = PackageSort.UPDATED_DESC)))
    }
}
