/*
 * Walks the update screen through its phases. The first check uses the real view model and
 * UpdateManager, so pressing the button starts a check that really fails. Later phases are drawn
 * by overriding the displayed state with hand-built UpdateUiState values. The screen takes its
 * state as a parameter and uses the view model's state only while the override is null.
 */
package org.dalbelio.phonesentry.ui.update

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.update.UpdateChecker
import org.dalbelio.phonesentry.update.UpdateManager
import org.dalbelio.phonesentry.update.UpdateManifest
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
class UpdateScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun phasesShowTheirStatusAndButtons() {
        val app = RuntimeEnvironment.getApplication()
        val db = Room.inMemoryDatabaseBuilder(app, PbwcDatabase::class.java).allowMainThreadQueries().build()
        val analytics = AnalyticsRecorder(db.analyticsDao(), CoroutineScope(Dispatchers.IO))
        // A plain-http loopback manifest URL fails the allowlist before any connection opens.
        val vm = UpdateViewModel(UpdateManager(app, analytics, UpdateChecker("http://127.0.0.1:9/m.json")), 1)
        // Null means show the view model's state; assigning any value replaces it and recomposes
        // the screen.
        var shown by mutableStateOf<UpdateUiState?>(null)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme { val s by vm.state.collectAsState(); UpdateScreen(shown ?: s, vm) }
        }
        rule.onNodeWithText("Not checked yet").assertExists()
        rule.onNodeWithText("Check for updates").performClick()
        // The rejected URL surfaces as an unusable-manifest message, and the next line checks that
        // a retry button is offered.
        rule.waitUntilAtLeastOneExists(hasText("The update information wasn't usable. Try again later."), 5_000)
        rule.onNodeWithText("Check again").assertExists()

        // This manifest is only rendered; nothing in the test downloads or verifies it.
        val manifest = UpdateManifest(2, "2.0", "https://example.invalid/a.apk", "00", "Fixes.")
        shown = UpdateUiState(UpdatePhase.Available, manifest)
        rule.onNodeWithText("Version 2.0 is available.").assertExists()
        rule.onNodeWithText("Review and update").assertExists()
        shown = UpdateUiState(UpdatePhase.NotesDialog, manifest)
        rule.onNodeWithTag("pbwc:update-notes-dialog").assertExists()
        rule.onNodeWithText("Download update").assertExists()
        rule.onNodeWithText("Not now").assertExists()
        // 5,242,880 of 10,485,760 bytes is half, shown as 50%, and dividing by 1,048,576 gives 5.0
        // / 10.0 MB.
        shown = UpdateUiState(UpdatePhase.Downloading, manifest, 5_242_880, 10_485_760)
        rule.onNodeWithText("50%  (5.0 / 10.0 MB)").assertExists()
        rule.onNodeWithText("Cancel").assertExists()
        // A download failure carries no reason; it still reads as a refusal with the generic body.
        shown = UpdateUiState(UpdatePhase.Refused(null), manifest)
        rule.onNodeWithText("Update refused for your safety").assertExists()
        // Substring match, because the body continues past this sentence.
        rule.onNodeWithText("The downloaded update didn't pass verification", substring = true).assertExists()
        shown = UpdateUiState(UpdatePhase.NeedsInstallPermission, manifest)
        rule.onNodeWithText("Open settings").assertExists()
    }
}
