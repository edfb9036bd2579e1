/*
 * Records an analytics screen view named "auditor" and does nothing else.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

private fun showAuditorScreen(analytics: AnalyticsRecorder) {
    analytics.screenView("auditor")
}
