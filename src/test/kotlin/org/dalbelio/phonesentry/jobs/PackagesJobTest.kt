/*
 * Drives MainActivity's package list and detail, boot diff and privacy score over six packages
 * installed into Robolectric's shadow package manager before every test. The packages mix system
 * and user apps, with and without launcher activities; one is disabled by the user and one is the
 * default SMS app. Rows are read through their pbwc:package-row: tags and spoken descriptions,
 * destinations are opened by their -entry tags and left through the back dispatcher. The database
 * is cleared first, so boot diff starts with no baseline and the privacy score with no backup
 * record.
 */
package org.dalbelio.phonesentry.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.PbwcApplication
import org.dalbelio.phonesentry.inventory.RiskExplainer
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.dalbelio.phonesentry.ui.backup.BackupContent
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffContent
import org.dalbelio.phonesentry.ui.packages.PackageScreenContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelephony.ShadowSms

/**
 * The package list and detail, boot diff and privacy score, from MainActivity over made-up packages
 * in Robolectric's package manager. The screen is tall so every list row is composed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class PackagesJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application under test. Its container provides the database and analytics that the tests
     * clear and write to.
     */
    private val app = ApplicationProvider.getApplicationContext<PbwcApplication>()
    /**
     * A getter, so each use fetches the shadow of the app's current package manager.
     */
    private val pm get() = shadowOf(app.packageManager)

    /**
     * Installs a package whose label, uid and system flag come from the arguments. With launcher
     * set, it also registers a Main activity answering MAIN/LAUNCHER. BLOAT and PHONE are
     * installed without one.
     */
    private fun install(name: String, label: String, system: Boolean, launcher: Boolean, uid: Int) {
        pm.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name; nonLocalizedLabel = label; this.uid = uid
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        if (launcher) {
            // The activity is registered first so the intent filter added next has a component to
            // attach to.
            val main = ComponentName(name, "$name.Main").also(pm::addActivityIfNotPresent)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Before fun packages() {
        // The database outlives one test in the sandbox: start each from no snapshot and no events.
        thread { app.container.database.clearAllTables() }.join()
        install(NOTES, "Notes", system = false, launcher = true, uid = 10101)
        install(GALLERY, "Gallery", system = true, launcher = true, uid = 10102)
        install(WEATHER, "Weather", system = true, launcher = true, uid = 10103)
        install(BLOAT, "Vendor Services", system = true, launcher = false, uid = 10104)
        install(SMS, "Messages", system = false, launcher = true, uid = 10105)
        install(PHONE, "Phone", system = true, launcher = false, uid = 10106)
        // The final argument is the flags, here 0. WEATHER starts disabled by the user, so among
        // the system apps the Enabled and Disabled filters each match something.
        app.packageManager.setApplicationEnabledSetting(WEATHER, COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
        // Making SMS the default SMS app gives it the role that the detail later explains as
        // NEVER/role-holder.
        ShadowSms.setDefaultSmsPackage(SMS)
    }

    /**
     * Starts MainActivity and waits for the first composition before any node lookup.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }

    private fun open(route: String) {
        rule.onNodeWithTag("pbwc:$route-entry").performClick()
        rule.waitForIdle()
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Polls for up to 10 seconds for any node containing the text, for screens that load their
     * data after composing. waitUntil throws once the time runs out.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Our packages' rows top to bottom, each to its spoken description. */
    private fun rows(): Map<String, String> {
        val isRow = SemanticsMatcher("package row") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("pbwc:package-row:") == true
        }
        rule.waitForIdle()
        // Rows are sorted by their top edge, so the map's order is on-screen order. Each value is
        // the first content description. Rows for packages outside MINE are dropped.
        return rule.onAllNodes(isRow).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .associate { it.config[SemanticsProperties.TestTag].removePrefix("pbwc:package-row:") to
                it.config[SemanticsProperties.ContentDescription].first() }
            .filterKeys { it in MINE }
    }

    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()

    /**
     * The field is cleared before typing, so each call replaces the query instead of appending to
     * it.
     */
    private fun search(text: String) = rule.onNodeWithTag(PbwcTestTags.PACKAGE_SEARCH).run {
        performTextClearance(); performTextInput(text)
    }

    @Test fun packageListFiltersSortsAndOpensDetail() {
        launch().use { scenario ->
            open("packages")
            waitFor("Vendor Services")
            // Default sort: riskiest first, then by label.
            assertEquals(listOf(SMS, PHONE, BLOAT, GALLERY, WEATHER, NOTES), rows().keys.toList())
            // The tier is the word between "risk " and the next comma in a row's description. For
            // example, "…risk Never, …" yields Never.
            val tiers = rows().mapValues { it.value.substringAfter("risk ").substringBefore(",") }
            assertEquals(mapOf(SMS to "Never", PHONE to "Never", BLOAT to "Risky", GALLERY to "Caution",
                WEATHER to "Caution", NOTES to "Safe"), tiers)
            // Each description ends in the enabled state. WEATHER is the only package switched
            // off.
            assertTrue(rows().getValue(WEATHER).endsWith("Disabled") && rows().getValue(GALLERY).endsWith("Enabled"))

            // "GALL" finds the Gallery row and "org.example" finds the two org.example packages,
            // so the search matches regardless of case.
            search("GALL"); assertEquals(setOf(GALLERY), rows().keys)
            search("org.example"); assertEquals(setOf(NOTES, SMS), rows().keys)
            search("")
            // The Never chip is found by its "Never (" prefix, since it also shows a count;
            // clicking it removes SMS and PHONE. The following filters stack on it: System drops
            // NOTES, Disabled leaves WEATHER, and Enabled leaves BLOAT and GALLERY.
            click("Never (", substring = true); assertEquals(setOf(BLOAT, GALLERY, WEATHER, NOTES), rows().keys)
            click("System"); assertEquals(setOf(BLOAT, GALLERY, WEATHER), rows().keys)
            click("Disabled"); assertEquals(setOf(WEATHER), rows().keys)
            click("Enabled"); assertEquals(setOf(BLOAT, GALLERY), rows().keys)
            // Sorting by label from Z to A puts "Vendor Services" (BLOAT) before "Gallery".
            click("Name Z-A"); assertEquals(listOf(BLOAT, GALLERY), rows().keys.toList())
            click(PackageScreenContent.CLEAR_FILTERS)
            // Clearing filters also restores the default riskiest-first order.
            assertEquals(listOf(SMS, PHONE, BLOAT, GALLERY, WEATHER, NOTES), rows().keys.toList())
            // From A to Z the labels run Gallery, Messages, Notes, Phone, Vendor Services,
            // Weather.
            click("Name A-Z"); assertEquals(listOf(GALLERY, SMS, NOTES, PHONE, BLOAT, WEATHER), rows().keys.toList())

            // A row opens its detail with the tier and the rule's explanation; Back returns.
            rule.onNodeWithTag(PbwcTestTags.packageRow(BLOAT)).performClick()
            rule.waitForIdle()
            rule.onNodeWithText(RiskExplainer.tierSummary(RiskTier.RISKY)).assertExists()
            // BLOAT is a system package with no launcher activity, and its detail cites the
            // RISKY/headless-system-package rule.
            rule.onNodeWithText(RiskExplainer.rationale("RISKY/headless-system-package")).assertExists()
            // This detail is left through its own back control. The SMS detail below is left
            // through the activity's back dispatcher, so both ways back to the list are checked.
            rule.onNodeWithTag(PbwcTestTags.PACKAGE_DETAIL_BACK).performClick()
            rule.waitForIdle()
            rule.onNodeWithTag(PbwcTestTags.PACKAGE_LIST).assertExists()
            rule.onNodeWithTag(PbwcTestTags.packageRow(SMS)).performClick()
            rule.waitForIdle()
            rule.onNodeWithText(RiskExplainer.rationale("NEVER/role-holder")).assertExists()
            back(scenario)
            rule.onNodeWithTag(PbwcTestTags.PACKAGE_LIST).assertExists()
        }
    }

    @Test fun bootDiffListsReEnabledAddedAndRemovedSinceBaseline() {
        launch().use { scenario ->
            open("bootdiff")
            // With the store cleared, the screen first reports that there is no baseline. Taking a
            // snapshot with nothing changed must then report no changes.
            waitFor(BootDiffContent.FIRST_RUN)
            rule.onNodeWithText(BootDiffContent.lastSnapshot(null)).assertExists()
            rule.onNodeWithTag(PbwcTestTags.BOOTDIFF_SNAPSHOT_BUTTON).performClick()
            waitFor(BootDiffContent.NO_CHANGES)

            // After the baseline, WEATHER is turned back on, NOTES is disabled, a package is added
            // and GALLERY is removed. The awaited summary counts only re-enabled, new and gone
            // packages, one each.
            app.packageManager.setApplicationEnabledSetting(WEATHER, COMPONENT_ENABLED_STATE_ENABLED, 0)
            app.packageManager.setApplicationEnabledSetting(NOTES, COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
            install("org.example.newcomer", "Newcomer", system = true, launcher = false, uid = 10107)
            pm.removePackage(GALLERY)
            // The diff is checked only after the screen is left and reopened.
            back(scenario)
            open("bootdiff")
            waitFor("1 turned back on, 1 new, 1 gone since the last snapshot.")
            for ((section, name) in listOf(PbwcTestTags.BOOTDIFF_REENABLED_SECTION to WEATHER,
                PbwcTestTags.BOOTDIFF_ADDED_SECTION to "org.example.newcomer", PbwcTestTags.BOOTDIFF_REMOVED_SECTION to GALLERY)) {
                // Each section must hold both a "(1)" count and the package name among its
                // unmerged descendants, so a package listed under the wrong section fails the
                // check.
                rule.onNode(hasTestTag(section) and hasAnyDescendant(hasText("(1)", substring = true))
                    and hasAnyDescendant(hasText(name)), useUnmergedTree = true).assertExists()
            }
        }
    }

    @Test fun privacyScoreFollowsBackupAndCardsOpenFeatures() {
        launch().use { scenario ->
            open("privacy")
            waitFor("No backup on record.")
            val backupCard = rule.onNodeWithTag(PbwcTestTags.privacySubScore("BACKUP"))
            // With no backup event on record, the backup sub-score is 0.
            backupCard.assert(hasText("0 · Needs work"))
            // With Shizuku absent and no baseline snapshot, monitoring scores 30.
            rule.onNodeWithTag(PbwcTestTags.privacySubScore("MONITORING"))
                .assert(hasText("Shizuku not connected, no baseline snapshot."))
                .assert(hasText("30 · ", substring = true))
            val before = score()

            // Recording a completed backup writes an analytics event. The wait polls the DAO until
            // that event has an occurrence, so the screen is reopened only after the write has
            // landed.
            app.container.analytics.backupCompleted("contacts", 3)
            val dao = app.container.database.analyticsDao()
            rule.waitUntil(10_000) { runBlocking { dao.latestOccurrenceOf("backup_completed") } > 0 }
            back(scenario)
            open("privacy")
            waitFor("Last backup today.")
            backupCard.assert(hasText("100 · Strong"))
            // The backup sub-score rising from 0 to 100 moves the overall score by exactly 15
            // points.
            assertEquals(before + 15, score())

            // The sub-score card also opens the Backup screen.
            backupCard.performClick()
            waitFor(BackupContent.TITLE)
        }
    }

    /**
     * Parses the first text of the score node as an Int; text that is not a number throws.
     */
    private fun score() = rule.onNodeWithTag(PbwcTestTags.PRIVACY_SCORE_NUMBER).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.toInt()

    /**
     * The package names also serve as row tag suffixes. MINE includes the package added in the
     * boot-diff test, so rows() keeps that row.
     */
    private companion object {
        const val NOTES = "org.example.notes"
        const val GALLERY = "com.vendor.gallery"
        const val WEATHER = "com.vendor.weather"
        const val BLOAT = "com.vendor.bloat"
        const val SMS = "org.example.sms"
        const val PHONE = "com.android.phone"
        val MINE = setOf(NOTES, GALLERY, WEATHER, BLOAT, SMS, PHONE, "org.example.newcomer")
    }
}
