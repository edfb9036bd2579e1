package org.dalbelio.phonesentry.ui.cpu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached stateless composable lambda for the CPU usage screen: the label of the
 * Shizuku-missing state's "Open Shizuku status" button.
 */
internal object CpuUsageScreenLambdas {
    /**
     * Holds no state, so one shared instance serves every use; the text comes from CpuUsageContent
     * to match the screen's strings.
     */
    internal val needsShizukuButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = CpuUsageContent.NEEDS_SHIZUKU_ACTION,
        )
    }
}
