/*
 * Exercises model management and the package detail's AI opinion through MainActivity, and
 * AdvisorViewModel on its own with a hand-written InferenceSeam. Model bytes are the GGUF magic
 * followed by zeros, read from a registered content URI or served by a LoopbackHttpsServer. Most
 * helpers wait on Compose text; idleUntil pumps the main looper for the view-model test, where a
 * CompletableDeferred decides when inference answers so the shown package can change mid-request.
 */
package org.dalbelio.phonesentry.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.PbwcApplication
import org.dalbelio.phonesentry.advisor.Advisory
import org.dalbelio.phonesentry.advisor.InferenceSeam
import org.dalbelio.phonesentry.data.AdvisoryEntity
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict
import org.dalbelio.phonesentry.testhost.LoopbackHttpsServer
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.dalbelio.phonesentry.ui.advisor.AdvisorViewModel
import org.dalbelio.phonesentry.ui.advisor.AdvisoryUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Model management (import, remove, download the recommended model) and the AI opinion on a package's detail screen. */
@RunWith(RobolectricTestRunner::class)
class ModelsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The four-byte GGUF magic plus 300_000 zero bytes, about 0.3 MB.
     */
    private val gguf = "GGUF".toByteArray() + ByteArray(300_000)

    /**
     * Waits for the first composition so entry tags can be found.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }

    /**
     * Each screen's entry button is tagged pbwc:<route>-entry.
     */
    private fun open(route: String) = rule.onNodeWithTag("pbwc:$route-entry").performScrollTo().performClick()

    /**
     * Substring match, polled up to 15 s.
     */
    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches the status node's text exactly, unlike awaitText, so a status that only begins with
     * the expected words does not pass.
     */
    private fun status(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithTag("pbwc:model-management-status").fetchSemanticsNodes()
            .any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    /** Plays the system file picker: answers the app's open-document request with a content URI. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { activity ->
        val asked = shadowOf(activity).peekNextStartedActivityForResult()
        // peek leaves the request queued; it must be an open-document request before RESULT_OK
        // with uri is delivered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun importRemoveAndDownloadRecommended() {
        val uri = Uri.parse("content://picker.test/document/tiny.gguf")
        // Each read of this URI gets a new stream over gguf.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(gguf) }
        LoopbackHttpsServer().use { server ->
            launch().use { scenario ->
                open("models")
                status("No model installed.")
                rule.onNodeWithTag("pbwc:model-import").performClick()
                pick(scenario, uri)
                // An imported file is labelled Imported GGUF, and its 300_004 bytes show as 0 MB.
                status("Installed: Imported GGUF (0 MB)")

                rule.onNodeWithTag("pbwc:model-remove").performClick()
                status("No model installed.")
                // With no model installed the remove button is gone, not just disabled.
                rule.onNodeWithTag("pbwc:model-remove").assertDoesNotExist()

                // Only this path is served, so the app must request exactly it; holdAfter = 4096
                // stops the body after 4096 bytes until release is counted down, keeping the
                // download visibly in progress.
                val release = server.serve(
                    "/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf",
                    gguf + ByteArray(1_200_000), holdAfter = 4096,
                )
                rule.onNodeWithTag("pbwc:model-download").performClick()
                // Progress is checked while the server holds the body.
                rule.waitUntil(15_000) { rule.onAllNodesWithTag("pbwc:model-progress").fetchSemanticsNodes().isNotEmpty() }
                release.countDown()
                // The 1_500_004-byte body shows as 1 MB.
                status("Installed: Qwen2.5 0.5B Instruct (Q4_K_M) (1 MB)")
            }
        }
    }

    @Test fun aiOpinionOnlyWithModelAndStored() {
        val pkg = "com.example.pockettorch"
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "2.1"
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = "Pocket Torch"
                sourceDir = "/data/app/$pkg/base.apk"
                uid = 10_123
            }
        })
        // Fixes the battery capacity reading at 80 for this run.
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // The container gives direct access to the model manager and the advisory table.
        val container = (context as PbwcApplication).container
        launch().use {
            open("packages")
            // The package list loads asynchronously; scrolling to the row throws until it exists,
            // so runCatching turns each failed attempt into a retry.
            rule.waitUntil(15_000) {
                runCatching { rule.onNodeWithTag(PbwcTestTags.PACKAGE_LIST).performScrollToNode(hasTestTag(PbwcTestTags.packageRow(pkg))) }.isSuccess
            }
            rule.onNodeWithTag(PbwcTestTags.packageRow(pkg)).performClick()
            rule.onNodeWithTag("pbwc:package-detail").assertExists()
            // No model is installed yet, so the AI opinion button is not offered.
            rule.onNodeWithText("Get AI opinion").assertDoesNotExist()

            val uri = Uri.parse("content://picker.test/document/advisor.gguf")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(gguf) }
            // Installs the model straight through the model manager, without the UI import flow.
            runBlocking { container.modelManager.importFromUri(uri, "Tiny advisor") }
            rule.onNodeWithTag("pbwc:package-detail-ai-get").performScrollTo().performClick()
            awaitText("No system-level trait is stated for this package.")
            // The stand-in answers CAUTION for this user app, whose rule tier is SAFE: the higher tier wins.
            rule.onNodeWithText("Confidence: 50%").assertExists()
            // Because the AI tier is above the rule tier, the screen marks the verdict as raised
            // by the AI.
            rule.onNodeWithText("RAISED by the AI", substring = true).assertExists()
            val stored = runBlocking { container.database.advisoryDao().get(pkg) }!!
            // The opinion is stored by package name, with the model's given name and the AI's own
            // tier.
            assertEquals(listOf("Tiny advisor", "CAUTION"), listOf(stored.modelId, stored.aiTier))
        }
    }

    /** Runs the main looper until [done] holds (the view model's coroutines resume there), at most [millis]. */
    private fun idleUntil(millis: Long = 10_000, done: () -> Boolean) {
        // Returns without failing at the deadline, so callers assert afterwards.
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // Runs queued main-looper work, then sleeps briefly so work on other threads, such as
            // database reads, can post results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun aiOpinionSectionFollowsTheShownPackage() {
        val (torch, notes) = listOf("com.example.pockettorch", "com.example.pocketnotes").map { pkg ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
            })
            pkg
        }
        val container = (context as PbwcApplication).container
        // Rows come from the real inventory, so both installed packages appear with their facts.
        val rows = runBlocking { container.inventory.enumerate() }.map(PackageRow::of)
        val (torchRow, notesRow) = listOf(torch, notes).map { pkg -> rows.single { it.packageName == pkg } }
        val dao = container.database.advisoryDao()
        // A cached RISKY opinion for torch with rationale cached; notes has none.
        runBlocking { dao.upsert(AdvisoryEntity(torch, "Tiny advisor", "RISKY", 0.8f, "cached", 1L)) }
        // Held open until completed below, so advise stays suspended while the shown package
        // changes.
        val answer = CompletableDeferred<Advisory?>()
        val seam = object : InferenceSeam {
            override val isAvailable = MutableStateFlow(true)
            override suspend fun advise(facts: PackageFacts, heuristic: RiskVerdict) = answer.await()
        }
        // Built directly with this seam, sharing the real advisory DAO and analytics.
        val model = AdvisorViewModel(seam, dao, container.analytics)
        // True once the shown opinion is Ready with rationale cached, that is, torch's stored row.
        val cached = { (model.opinion.value as? AdvisoryUiState.Ready)?.rationale == "cached" }

        // prepare loads the stored opinion for the given row.
        model.prepare(torchRow)
        idleUntil(done = cached)
        assertTrue(cached())
        // A report with no row, then the same package again: its cached opinion is loaded again.
        model.prepare(null)
        model.prepare(torchRow)
        idleUntil(done = cached)
        assertTrue(cached())

        // An opinion asked for one package and finished after another was opened is stored, not shown.
        model.getOpinion(torchRow)
        // Switches to notes while advise for torch is still suspended.
        model.prepare(notesRow)
        answer.complete(Advisory("Tiny advisor", RiskVerdict.caution("ai"), 0.5f, "fresh"))
        // Waits until the fresh answer has been written for torch.
        idleUntil { runBlocking { dao.get(torch) }?.rationale == "fresh" }
        // Gives a wrong update up to 500 ms to appear; this wait is expected to run out.
        idleUntil(500) { model.opinion.value != AdvisoryUiState.Idle }
        // notes has no stored opinion, so the section stays Idle.
        assertEquals(AdvisoryUiState.Idle, model.opinion.value)
    }
}
