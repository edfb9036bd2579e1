package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusViewModel

/** Shizuku screen view — analytics screen_view plus a view-model
 *  `refresh()`. */
class ShizukuRefreshAction(
    private val analytics: AnalyticsRecorder,
    private val shizukuViewModel: ShizukuStatusViewModel,
) {
    /**
     * Records the screen view before refreshing; if screenView throws, refresh never runs.
     */
    suspend operator fun invoke() {
        analytics.screenView("shizuku")
        shizukuViewModel.refresh()
    }
}
