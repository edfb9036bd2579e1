/*
 * Exercises the screens that depend on Shizuku by running a ShizukuServer beside MainActivity
 * under Robolectric. The Shizuku package is installed only when a test calls runShizuku, so a
 * screen can be seen before and after Shizuku appears. Each test installs its own packages, opens
 * its destination by its -entry tag and drives the UI. It then checks results directly: enabled
 * states after a disable plan, the rollback script file, a revoked permission, and a CPU row named
 * through a uid mapping. The server is closed after every test.
 */
package org.dalbelio.phonesentry.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.nio.file.Paths
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.privileged.PrivilegeGuidance
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.privileged.ShizukuPrivilegeManager
import org.dalbelio.phonesentry.testhost.ShizukuServer
import org.dalbelio.phonesentry.ui.PbwcTestTags as T
import org.dalbelio.phonesentry.ui.disable.DisablePlanContentText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shizuku status, the staged disable plan, the auditor's revoke and CPU usage, on the Shizuku stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrivilegedJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val pm = context.packageManager
    /**
     * One server per test instance. Its granted and allowOnRequest flags, set by the tests, decide
     * whether the app sees permission as held or gets it on request.
     */
    private val server = ShizukuServer(context)

    @After fun stopServer() = server.close()

    private fun install(pkg: String, label: String, permission: String? = null) {
        val app = ApplicationInfo().apply {
            // The uid is 10000 plus the low 12 bits of the name's hash, which gives a value from
            // 10000 to 14095 that stays the same for a given name.
            packageName = pkg; nonLocalizedLabel = label; enabled = true; uid = 10_000 + (pkg.hashCode() and 0xfff)
        }
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
            // When a permission is given, the package requests it and is marked as granted, which
            // is what the auditor offers to revoke.
            if (permission != null) {
                requestedPermissions = arrayOf(permission)
                requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            }
        })
    }

    /**
     * Installs the Shizuku package, then starts the server with the chosen grant. Calling it after
     * launch, as the status test does, shows the screen moving off the not-installed state.
     */
    private fun runShizuku(granted: Boolean) {
        install(ShizukuPrivilegeManager.SHIZUKU_PACKAGE, "Shizuku")
        server.granted = granted
        server.start()
    }

    /**
     * Launches with an explicit intent, then scrolls to the route's entry on the dashboard before
     * clicking it, because some entries sit below the first screen.
     */
    private fun launch(route: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also {
            rule.waitForIdle()
            rule.onNodeWithTag("pbwc:$route-entry").performScrollTo().performClick()
            rule.waitForIdle()
        }

    /**
     * Waits up to 15 seconds for a node matching the matcher.
     */
    private fun await(matcher: SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Compares the shown headline with the text PrivilegeGuidance gives for the expected state, so
     * the wording lives in one place.
     */
    private fun headline(state: PrivilegeState) =
        rule.onNodeWithTag("pbwc:shizuku-state-headline").assertTextEquals(PrivilegeGuidance.forState(state).headline)

    @Test fun statusGoesFromInstallStepToRequestToReady() {
        launch("shizuku").use {
            // Before runShizuku, the action button offers the label for the not-installed state.
            rule.onNodeWithTag("pbwc:shizuku-action")
                .assertTextEquals(PrivilegeGuidance.forState(PrivilegeState.NotInstalled).actionLabel!!)
            runShizuku(granted = false)
            rule.waitForIdle()
            headline(PrivilegeState.PermissionRequired)
            server.allowOnRequest = true
            rule.onNodeWithTag("pbwc:shizuku-action").performScrollTo().performClick()
            rule.waitForIdle()
            // Only the headline is checked, so the Ready fields count only as far as forState uses
            // them in that text.
            headline(PrivilegeState.Ready(uid = 2000, version = 13))
        }
    }

    private fun applyDisable(pkgs: List<String>) {
        for (pkg in pkgs) {
            await(hasTestTag(T.disableCandidate(pkg)))
            // Each candidate's toggle is found as a toggleable node inside the candidate's tagged
            // row.
            rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag(T.disableCandidate(pkg)))).performScrollTo().performClick()
        }
        rule.onNodeWithTag(T.DISABLE_APPLY_BUTTON).performScrollTo().performClick()
        // The confirm field needs the exact word DISABLE. Typing DISABLED leaves the apply button
        // off, so a longer entry that starts with the right word does not pass.
        rule.onNodeWithTag(T.DISABLE_CONFIRM_FIELD).performTextReplacement("DISABLED")
        rule.onNodeWithTag(T.DISABLE_CONFIRM_APPLY_BUTTON).assertIsNotEnabled()
        rule.onNodeWithTag(T.DISABLE_CONFIRM_FIELD).performTextReplacement("DISABLE")
        rule.onNodeWithTag(T.DISABLE_CONFIRM_APPLY_BUTTON).assertIsEnabled().performClick()
        // The plan counts as applied once the pending content appears, which offers Undo and Keep.
        await(hasTestTag(T.DISABLE_PENDING_CONTENT))
    }

    @Test fun disablePlanAppliesThenUndoesThenKeeps() {
        val pkgs = listOf("org.example.bloat.alpha", "org.example.bloat.beta")
        pkgs.forEach { install(it, it.substringAfterLast('.')) }
        runShizuku(granted = true)
        launch("disable").use {
            applyDisable(pkgs)
            pkgs.forEach { assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting(it)) }
            // The rollback directory must hold exactly one file, and that script must name every
            // package that was disabled.
            val script = context.getExternalFilesDir("rollback")!!.listFiles()!!.single().readText()
            assertTrue(pkgs.all { it in script })
            rule.onNodeWithTag(T.DISABLE_UNDO_BUTTON).performScrollTo().performClick()
            await(hasText(DisablePlanContentText.REVERTED))
            // Undo returns the packages to the default state, not to an explicitly enabled one.
            pkgs.forEach { assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(it)) }
        }
        // A second launch applies the same plan again; this time Keep leaves both packages
        // disabled.
        launch("disable").use {
            applyDisable(pkgs)
            rule.onNodeWithTag(T.DISABLE_KEEP_BUTTON).performScrollTo().performClick()
            await(hasText(DisablePlanContentText.CONFIRMED))
            pkgs.forEach { assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting(it)) }
        }
    }

    @Test fun auditorRevokesAGrantedGroup() {
        val pkg = "org.example.camera"
        // Snap requests CAMERA, installed as already granted.
        install(pkg, "Snap", Manifest.permission.CAMERA)
        runShizuku(granted = true)
        launch("auditor").use {
            await(hasTestTag(T.AUDITOR_SUMMARY))
            // Scrolls the list until the app's row is composed, since rows off screen have no
            // nodes to match.
            rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag(T.auditorAppRow(pkg)))
            rule.onNode(hasText("Revoke") and hasAnyAncestor(hasTestTag(T.auditorAppRow(pkg)))).performClick()
            rule.onNodeWithTag(T.AUDITOR_REVOKE_CONFIRM_BUTTON).performClick()
            await(hasText("revoked from \"Snap\"", substring = true))
            // The revoke must reach the package manager, not only change the UI.
            assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(Manifest.permission.CAMERA, pkg))
        }
    }

    @Test fun cpuUsageAsksForShizukuThenSamplesThisMachine() {
        // Before Shizuku exists, the CPU screen shows its needs-Shizuku state.
        launch("cpu").use { rule.onNodeWithTag(T.CPU_NEEDS_SHIZUKU).assertExists() }
        // The processes of this machine belong to this JVM's user; name that uid through the package manager.
        val uid = Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int
        install("org.example.cpu", "Busy")
        // Maps that uid to the installed package, so sampled processes are shown under the label
        // Busy.
        shadowOf(pm).setPackagesForUid(uid, "org.example.cpu")
        runShizuku(granted = true)
        launch("cpu").use {
            // Selects the 1000 ms interval before starting a sample.
            rule.onNodeWithTag(T.cpuInterval(1_000L)).performScrollTo().performClick()
            rule.onNodeWithTag(T.CPU_SAMPLE_BUTTON).performScrollTo().performClick()
            await(hasTestTag(T.cpuRow("org.example.cpu")))
            rule.onNode(hasText("Busy") and hasAnyAncestor(hasTestTag(T.cpuRow("org.example.cpu")))).assertExists()
        }
    }
}
