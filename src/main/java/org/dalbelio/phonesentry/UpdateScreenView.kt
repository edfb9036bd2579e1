/*
 * Records an "update" screen view; invoke suspends, so it needs a coroutine.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

/** Update screen view. */
class UpdateScreenView(private val analytics: AnalyticsRecorder) {
    suspend operator fun invoke() = analytics.screenView("update")
}
