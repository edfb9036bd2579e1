/*
 * Builds the privacy dashboard view model from real sources over an in-memory database plus fixed
 * inputs. It checks that the score card renders, with each sub-score's reason matching the input
 * it received. Time comes from the injected clock rather than the system, so the backup is exactly
 * one minute old whenever the test runs. The test waits for the score ring to appear before
 * checking any text.
 */
package org.dalbelio.phonesentry.ui.privacy

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyDashboardScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun scoreCardReflectsTheGatheredSources() {
        val app = RuntimeEnvironment.getApplication()
        val db = Room.inMemoryDatabaseBuilder(app, PbwcDatabase::class.java).allowMainThreadQueries().build()
        val analytics = AnalyticsRecorder(db.analyticsDao(), CoroutineScope(Dispatchers.IO))
        val inventory = PackageInventory(app)
        // A fixed instant in epoch milliseconds; only the differences from it matter.
        val now = 1_000_000_000_000L
        val vm = PrivacyDashboardViewModel(
            PrivacyDashboardSources(
                inventory = inventory,
                firewall = FirewallController(app, analytics, db.appSettingDao()),
                bootDiff = BootDiffRepository(inventory, db.snapshotDao(), analytics),
                privilegeState = MutableStateFlow(PrivilegeState.Ready(uid = 2000, version = 13)),
                lastBackupAtMillis = { now - 60_000L },
                analytics = analytics,
                clock = { now },
            ),
        )
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme { val s by vm.state.collectAsState(); PrivacyDashboardScreen(s) }
        }
        // The score is gathered asynchronously and the ring appears only once it is ready, so the
        // test waits up to 5 seconds.
        rule.waitUntilAtLeastOneExists(hasTestTag("pbwc:privacy-score-ring"), 5_000)
        rule.onNodeWithTag("pbwc:privacy-score-number").assertExists()
        // Each sub-score's reason shows the input it was fed: firewall stopped, a fresh backup,
        // Shizuku ready and no baseline snapshot yet.
        rule.onNodeWithText("Firewall is off.").assertExists()
        rule.onNodeWithText("Your backup is current — keep it that way.").assertExists()
        rule.onNodeWithText("Shizuku connected, no baseline snapshot.").assertExists()
        // With every source supplied, the degraded note must be absent.
        rule.onNodeWithTag("pbwc:privacy-degraded-note").assertDoesNotExist()
    }
}
