/*
 * Records a "bootdiff" screen view and then refreshes the given BootDiffViewModel. The view is
 * already logged if refresh throws.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffViewModel

private fun showBootDiffScreen(analytics: AnalyticsRecorder, bootDiffViewModel: BootDiffViewModel) {
    analytics.screenView("bootdiff")
    bootDiffViewModel.refresh()
}
