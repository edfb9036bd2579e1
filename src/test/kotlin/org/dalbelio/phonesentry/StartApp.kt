/*
 * Runs one real launch of the app and writes the resulting UI to standard output, asserting
 * nothing. Setup order matters: the providers, the Shizuku package and the server are in place
 * before the activity starts, so launch code can see them. The route click and the print happen
 * inside the scenario's use block, and the server is closed only after that block has finished the
 * activity.
 */
package org.dalbelio.phonesentry

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.dalbelio.phonesentry.privileged.ShizukuPrivilegeManager
import org.dalbelio.phonesentry.testhost.PhoneProviders
import org.dalbelio.phonesentry.testhost.ShizukuServer
import org.dalbelio.phonesentry.update.UpdateConstants
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start as it runs here: MainActivity launched under Robolectric through the manifest, with
 * PbwcApplication, the stand-ins from stubs/test installed (the phone's providers, and the Shizuku server
 * running, granting only with -Dstart.shizukuGranted=true), and the screen printed as text (its semantics
 * tree). Not a test (surefire's default includes skip the name); README gives the command. Options:
 * -Dstart.route=ROUTE (the dashboard entry of that route is clicked, e.g. firewall), -Dstart.openUpdate=true
 * (the intent carries OPEN_UPDATE).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * An empty rule, since ActivityScenario launches the activity; the rule only finds and drives
     * the Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PhoneProviders()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = ShizukuPrivilegeManager.SHIZUKU_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = ShizukuPrivilegeManager.SHIZUKU_PACKAGE }
        })
        // A missing property gives null, and toBoolean on null is false, so access is denied
        // unless it is asked for.
        val shizuku = ShizukuServer(context).apply { granted = System.getProperty("start.shizukuGranted").toBoolean(); start() }
        val intent = Intent(context, MainActivity::class.java)
        if (System.getProperty("start.openUpdate").toBoolean()) intent.putExtra(UpdateConstants.EXTRA_OPEN_UPDATE, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            // A missing or blank route skips navigation; otherwise the tag takes the form
            // pbwc:firewall-entry, and the entry is scrolled into view before the click.
            System.getProperty("start.route")?.takeIf { it.isNotBlank() }?.let { route ->
                rule.onNodeWithTag("pbwc:$route-entry").performScrollTo().performClick()
            }
            rule.waitForIdle()
            // Int.MAX_VALUE prints the whole semantics tree with no depth cut-off.
            println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
        shizuku.close()
    }
}
