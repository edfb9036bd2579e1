/*
 * Drives the model management screen through a real view model and ModelManager on the Robolectric
 * application. It goes from the empty state, through an import, and back to empty after removal.
 * The screen only renders whatever the view model's state flow emits. Only onRemove is wired to
 * the view model, so the test triggers the import by calling the view model directly rather than
 * through the button.
 */
package org.dalbelio.phonesentry.ui.advisor

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.dalbelio.phonesentry.advisor.model.ModelManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelManagementScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun importShowsInstalledAndRemoveReturnsToNotInstalled() {
        val app = RuntimeEnvironment.getApplication()
        val vm = ModelManagementViewModel(ModelManager(app) {})
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme {
                val s by vm.state.collectAsState()
                // onImport and onDownload are no-ops here, so clicking those buttons would change
                // nothing; only removal goes back to the view model.
                ModelManagementScreen(s, "Tiny (1 MB)", onImport = {}, onDownload = {}, onRemove = vm::onRemove)
            }
        }
        rule.onNodeWithTag("pbwc:model-management-status").assertExists().assert(hasText("No model installed."))
        rule.onNodeWithText("Import a GGUF file…").assertExists()
        rule.onNodeWithText("Download recommended: Tiny (1 MB)").assertExists()
        // The remove button exists only while a model is installed.
        rule.onNodeWithTag("pbwc:model-remove").assertDoesNotExist()

        // Writes 2 * 1024 * 1024 = 2,097,152 bytes, which the installed label below must show as
        // "2 MB"; the fill byte only makes the file non-empty.
        val gguf = File(app.cacheDir, "m.gguf").apply { writeBytes(ByteArray(2 * 1024 * 1024) { 7 }) }
        vm.onImport(Uri.fromFile(gguf))
        // The import completes asynchronously, so the test polls for up to 5 seconds for the
        // installed label instead of asserting at once.
        rule.waitUntilAtLeastOneExists(hasText("Installed: Imported GGUF (2 MB)"), 5_000)
        // Scrolls first because the button can lie below the visible area, and the click must land
        // on a displayed node.
        rule.onNodeWithTag("pbwc:model-remove").performScrollTo().performClick()
        rule.onNodeWithTag("pbwc:model-management-status").assert(hasText("No model installed."))
        rule.onNodeWithTag("pbwc:model-remove").assertDoesNotExist()
    }
}
