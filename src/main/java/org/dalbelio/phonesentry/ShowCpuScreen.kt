/*
 * Records a "cpu" screen view and then asks the given CpuUsageViewModel to refresh, in that order.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.ui.cpu.CpuUsageViewModel

private fun showCpuScreen(analytics: AnalyticsRecorder, cpuViewModel: CpuUsageViewModel) {
    analytics.screenView("cpu")
    cpuViewModel.refresh()
}
