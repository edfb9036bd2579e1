/*
 * Records a "packages" screen view through the recorder; invoke suspends and must run in a
 * coroutine.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

/** Packages screen view. */
class PackagesScreenView(private val analytics: AnalyticsRecorder) {
    suspend operator fun invoke() = analytics.screenView("packages")
}
