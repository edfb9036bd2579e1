/*
 * Builds a small package set through Robolectric's package manager shadow. It then checks that the
 * boot-diff screen reports no baseline, records one on request, and lists exactly one re-enabled,
 * one added and one removed package after the set changes. The repository reads live packages
 * through PackageInventory and stores snapshots in an in-memory database. The view model
 * recomputes the diff only when refresh is called, which is why the test calls it after changing
 * the packages.
 */
package org.dalbelio.phonesentry.ui.bootdiff

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootDiffScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)

    /**
     * Installs a minimal package with only a name and a non-localized label; the screen shows that
     * label as the display name.
     */
    private fun install(name: String, label: String) = pm.installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
        },
    )

    @Test fun snapshotThenListsReEnabledAddedAndRemoved() {
        install("com.example.bloat", "Bloat app")
        install("com.example.gone", "Old app")
        // Starts disabled by the user, so the snapshot records it as disabled and enabling it
        // later counts as turned back on.
        app.packageManager.setApplicationEnabledSetting("com.example.bloat", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
        val db = Room.inMemoryDatabaseBuilder(app, PbwcDatabase::class.java).allowMainThreadQueries().build()
        val analytics = AnalyticsRecorder(db.analyticsDao(), CoroutineScope(Dispatchers.IO))
        val vm = BootDiffViewModel(BootDiffRepository(PackageInventory(app), db.snapshotDao(), analytics), analytics)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme {
                val s by vm.state.collectAsState()
                BootDiffScreen(s, actions = BootDiffActions(onTakeSnapshot = vm::onTakeSnapshot))
            }
        }
        // Substring match, because the heading carries more text after this phrase.
        rule.waitUntilAtLeastOneExists(hasText("No snapshot yet", substring = true), 5_000)
        rule.onNodeWithText("No previous snapshot.").assertExists()
        // A snapshot taken with no later changes must produce the unchanged summary and relabel
        // the button "Update snapshot".
        rule.onNodeWithText("Take snapshot").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Nothing has changed since the last snapshot."), 5_000)
        rule.onNodeWithText("Update snapshot").assertExists()

        // Three changes against the snapshot follow: disabled to enabled, one deleted and one
        // newly installed, so each bucket should hold exactly one entry.
        app.packageManager.setApplicationEnabledSetting("com.example.bloat", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        pm.deletePackage("com.example.gone")
        install("com.example.newcomer", "New app")
        // Without this call the screen would keep showing the earlier unchanged result.
        vm.refresh()
        rule.waitUntilAtLeastOneExists(hasText("1 turned back on, 1 new, 1 gone since the last snapshot."), 5_000)
        rule.onNodeWithText("Turned back on (1)").assertExists()
        // A re-enabled row shows both its label and its package name; the added and removed rows
        // are checked by package name only.
        rule.onNodeWithText("Bloat app").assertExists()
        rule.onNodeWithText("com.example.bloat").assertExists()
        rule.onNodeWithText("New packages (1)").assertExists()
        rule.onNodeWithText("com.example.newcomer").assertExists()
        rule.onNodeWithText("Gone (1)").assertExists()
        rule.onNodeWithText("com.example.gone").assertExists()
    }
}
