/*
 * Supplies one shared composable lambda that draws the text label inside a button's row content.
 */
package org.dalbelio.phonesentry.ui.bootdiff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object property, the lambda is created once and the same instance is reused by every
 * caller.
 */
internal object BootDiffScreenLambdas {
    // Label content of the outlined re-disable button.
    val openDisableButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Re-disable in the debloat tool")
    }
}
