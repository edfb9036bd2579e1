/*
 * Wraps each test so the host activity is in the shadowed package manager before the inner rules
 * and the test body run. addActivityIfNotPresent leaves an existing registration as it is, so
 * applying the rule before every test is harmless.
 */
package org.dalbelio.phonesentry.ui

import androidx.activity.ComponentActivity
import android.content.ComponentName
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts its content in androidx.activity.ComponentActivity, which the app
 * manifest does not declare; this rule registers it with Robolectric's package manager. Apply it
 * outside the compose rule (a lower `order`).
 */
class ComposeHostRule : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            // This must happen before base.evaluate(), because the compose rule nested inside
            // launches the activity.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}
