/*
 * Records a "dashboard" screen view through the injected recorder; invoke suspends, so it needs a
 * coroutine.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

/** Dashboard screen view. */
class DashboardScreenView(private val analytics: AnalyticsRecorder) {
    suspend operator fun invoke() = analytics.screenView("dashboard")
}
