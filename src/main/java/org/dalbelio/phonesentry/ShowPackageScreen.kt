/*
 * Records a screen view under the Routes.PACKAGE_DETAIL name and then passes the selected
 * PackageRow to the AdvisorViewModel's prepare, in that order.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.ui.advisor.AdvisorViewModel

private fun showPackageScreen(analytics: AnalyticsRecorder, advisorViewModel: AdvisorViewModel, selected: PackageRow) {
    analytics.screenView(Routes.PACKAGE_DETAIL)
    advisorViewModel.prepare(selected)
}
