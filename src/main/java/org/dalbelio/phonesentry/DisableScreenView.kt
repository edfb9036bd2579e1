/*
 * Records a "disable" screen view through the recorder; invoke suspends, so call it from a
 * coroutine.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

/** Disable-plan screen view. */
class DisableScreenView(private val analytics: AnalyticsRecorder) {
    suspend operator fun invoke() = analytics.screenView("disable")
}
