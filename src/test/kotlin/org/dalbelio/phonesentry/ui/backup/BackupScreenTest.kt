/*
 * Exercises the backup screen against a view model built from real BackupInspector, BackupManager
 * and RestoreManager instances sharing one in-memory Room database. The first test checks how each
 * type's availability is shown, and that the Back up button's enabled state tracks whether any
 * type is still included. The second test renders a fixed restore-preview state while the view
 * model loads a preview from an unreachable tree URI. It then checks that cancelling resets the
 * view model to Idle and clears the preview. JUnit builds a fresh instance per test, so every
 * field below is recreated for each one.
 */
package org.dalbelio.phonesentry.ui.backup

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.dalbelio.phonesentry.backup.Availability
import org.dalbelio.phonesentry.backup.BackupInspector
import org.dalbelio.phonesentry.backup.BackupManager
import org.dalbelio.phonesentry.backup.RestoreManager
import org.dalbelio.phonesentry.backup.model.BackupDataType
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.junit.Assert.assertEquals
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
class BackupScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * In-memory with main-thread queries allowed, so DAO calls from the test thread do not throw
     * and nothing persists between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, PbwcDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Analytics writes go to a background IO scope that these tests never wait on.
     */
    private val analytics = AnalyticsRecorder(db.analyticsDao(), CoroutineScope(Dispatchers.IO))
    /**
     * All three collaborators share the same rollbackDao, so the inspector sees whatever the
     * managers record.
     */
    private val vm = BackupViewModel(
        BackupInspector(app, db.rollbackDao()),
        BackupManager.Builder(app, analytics, db.rollbackDao()).build(),
        RestoreManager.Builder(app, analytics, db.rollbackDao()).build(),
    )
    /**
     * setup() drives the activity to the resumed state, so setContent attaches a composition that
     * the empty compose rule can then find.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test fun rowsShowAvailabilityAndOnlyAvailableTypesToggle() {
        activity.setContent { MaterialTheme { val s by vm.state.collectAsState(); BackupScreen(s, vm) } }
        // Waits for the inspector's first pass; on a fresh database the ledger holds 0 items.
        rule.waitUntilAtLeastOneExists(hasText("Ready · 0 items"), 5_000)
        // No permission is granted: contacts cannot be included and offers the grant instead.
        rule.onNodeWithTag(PbwcTestTags.backupTypeCheckbox("contacts")).assertIsOff().assertIsNotEnabled()
        // Exactly three types show this subtitle when no permission is granted; changing the set
        // of permission-gated types changes this count.
        rule.onAllNodesWithText("Needs permission · Count unavailable until access is granted").assertCountEquals(3)
        rule.onNodeWithTag(PbwcTestTags.BACKUP_SMS_ROLE_NOTE).assertExists()
        // The ledger needs nothing; unticking the only included type disables Back up.
        val ledger = rule.onNodeWithTag(PbwcTestTags.backupTypeCheckbox("ledger")).assertIsOn()
        rule.onNodeWithTag(PbwcTestTags.BACKUP_RUN_BUTTON).assertIsEnabled()
        // After the click the ledger checkbox must read off, and with nothing left included the
        // run button must disable.
        ledger.performScrollTo().performClick().assertIsOff()
        rule.onNodeWithTag(PbwcTestTags.BACKUP_RUN_BUTTON).assertIsNotEnabled()
    }

    @Test fun restorePreviewLoadsAsRestoreAndDialogConfirmsOrCancels() {
        // Hand-built row and preview, so the drawn dialog does not depend on what the URI below
        // yields.
        val ledger = TypeRow(BackupDataType.LEDGER, 0, Availability.Available, included = true)
        val preview = RestoreManager.Preview("phone-sentry-backup-x", true, mapOf(BackupDataType.LEDGER to 2))
        activity.setContent {
            // The screen gets this fixed state rather than vm.state, so the preview stays drawn
            // while the view model's own state changes underneath it.
            MaterialTheme { BackupScreen(BackupUiState(listOf(ledger), BackupPhase.RestorePreview, restorePreview = preview), vm) }
        }
        // The URI points nowhere; the test only checks which phase the view model passes through
        // while loading.
        vm.previewRestore(Uri.parse("content://nowhere/tree/none"))
        // While the preview loads the phase is the restore one, never BackingUp.
        assertEquals(BackupPhase.RestorePreview, vm.state.value.phase)
        // The load finishes on the main looper, which waitForIdle runs.
        rule.waitUntil(5_000) { rule.waitForIdle(); vm.state.value.restorePreview != null || vm.state.value.phase == BackupPhase.Idle }
        rule.onNodeWithTag(PbwcTestTags.BACKUP_RESTORE_PREVIEW).assertExists()
        rule.onNodeWithText("Restore from this backup?").assertExists()
        rule.onNodeWithText("phone-sentry-backup-x").assertExists()
        // "Debloat ledger" is the label shown for LEDGER, and 2 is the count taken from the
        // preview map.
        rule.onNodeWithText("Debloat ledger · 2 items").assertExists()
        rule.onNodeWithTag(PbwcTestTags.BACKUP_RESTORE_CONFIRM_BUTTON).assertIsEnabled()
        // Cancel must reset the view model's phase and preview even though the screen itself keeps
        // drawing the fixed state.
        rule.onNodeWithTag(PbwcTestTags.BACKUP_RESTORE_CANCEL_BUTTON).performClick()
        assertEquals(BackupPhase.Idle, vm.state.value.phase)
        assertEquals(null, vm.state.value.restorePreview)
    }
}
