/*
 * Checks the native probe from two sides under Robolectric. The first test reads MainActivity's
 * dashboard card tagged pbwc:native-probe, which must show a Linux description ending in this
 * JVM's online CPU count, plus a line of /proc entries. The second parses
 * NativeProbe.sampleCpuSnapshot with CpuSnapshotParser and finds this process among the samples.
 * Both compare against the host running the test, through Runtime.availableProcessors,
 * ProcessHandle and the owner of /proc/self, so the expected values follow whatever machine runs
 * them.
 */
package org.dalbelio.phonesentry.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.nio.file.Files
import java.nio.file.Paths
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.model.cpu.CpuSnapshotParser
import org.dalbelio.phonesentry.sysprobe.NativeProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The dashboard's native card shows the JNI library's description and a /proc count, and the
 * library's CPU snapshot parses into processes with uids and ticks. Both run under Robolectric so the
 * library is loaded by one class loader.
 */
@RunWith(RobolectricTestRunner::class)
class NativeProbeJobTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario starts, so the test
     * launches MainActivity itself and the rule then finds that composition.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun dashboardNativeCardShowsLibraryDescriptionAndProcessCount() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // The card is scrolled into view before its semantics are read. The Text property
            // holds a list of strings, which are joined so the assertion sees the whole displayed
            // value.
            val probe = rule.onNodeWithTag("pbwc:native-probe").performScrollTo().fetchSemanticsNode()
                .config[SemanticsProperties.Text].joinToString()
            val cpus = Runtime.getRuntime().availableProcessors()
            // The card text is the failure message, so a mismatch shows what was on screen. For
            // example, on an 8-core host the text must end with ", 8 CPUs online".
            assertTrue(probe, probe.startsWith("Linux ") && probe.endsWith(", $cpus CPUs online"))
            rule.onNodeWithText("/proc entries visible to this app: ", substring = true).assertExists()
        }
    }

    @Test fun nativeSnapshotParsesIntoProcessesWithUidsAndTicks() {
        val snapshot = CpuSnapshotParser.parse(NativeProbe.sampleCpuSnapshot())
        assertTrue(snapshot.clockTicksPerSecond > 0)
        assertEquals(Runtime.getRuntime().availableProcessors(), snapshot.onlineCpuCount)
        // single fails if this JVM's pid appears zero or more than once, so the snapshot must list
        // the test process exactly once.
        val self = snapshot.samples.single { it.pid.toLong() == ProcessHandle.current().pid() }
        // The expected uid is the owner of /proc/self, not a fixed number, so the check holds for
        // any user running the build.
        assertEquals(Files.getAttribute(Paths.get("/proc/self"), "unix:uid"), self.uid)
        assertTrue(self.jiffies > 0 && self.name.isNotEmpty())
    }
}
