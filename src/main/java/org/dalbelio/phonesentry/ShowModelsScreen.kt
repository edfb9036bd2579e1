/*
 * Records an analytics screen view named "models" and does nothing else.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

private fun showModelsScreen(analytics: AnalyticsRecorder) {
    analytics.screenView("models")
}
