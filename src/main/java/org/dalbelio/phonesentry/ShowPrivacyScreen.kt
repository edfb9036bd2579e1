/*
 * Records a "privacy" screen view and then asks the given PrivacyDashboardViewModel to refresh, in
 * that order.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardViewModel

private fun showPrivacyScreen(analytics: AnalyticsRecorder, privacyViewModel: PrivacyDashboardViewModel) {
    analytics.screenView("privacy")
    privacyViewModel.refresh()
}
