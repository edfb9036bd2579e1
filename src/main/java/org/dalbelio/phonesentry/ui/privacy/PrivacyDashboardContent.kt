package org.dalbelio.phonesentry.ui.privacy

import org.dalbelio.phonesentry.model.privacy.ScoreBand

/**
 * Pure presentation helpers for the privacy dashboard: text constants and labels, kept free of
 * Android and Compose.
 */
object PrivacyDashboardContent {

  /**
   * DASHBOARD_ACTION aliases this, so changing the title also renames the dashboard action.
   */
  const val TITLE = "Privacy dashboard"

  const val SUBTITLE =
    "Your at-a-glance privacy posture, scored from every protection in Phone Sentry. Tap any card to go straight to that feature."

  const val NUDGE_TITLE = "What to do next"

  /** Action name for the dashboard entry point. */
  const val DASHBOARD_ACTION = TITLE

  /** Shown when the score was computed from data that couldn't be fully read (e.g. Shizuku off). */
  const val DEGRADED_NOTE =
    "Some data couldn't be read (for example, Shizuku is off), so those parts are scored conservatively. The score can only go up as more becomes available."

  /** Plain-language label for a score band, distinct from the ring's raw 0–100 number. */
  fun bandLabel(band: ScoreBand): String =
    when (band) {
      // Exhaustive when: a new ScoreBand needs a label here before this compiles.
      ScoreBand.STRONG -> "Strong"
      ScoreBand.MODERATE -> "Moderate"
      ScoreBand.WEAK -> "Needs work"
    }

  /** Screen-reader description of the ring: the score plus its band, e.g. "Privacy score 80…". */
  fun ringContentDescription(score: Int, band: ScoreBand): String {
    // Lowercased to read mid-sentence, e.g. score 42 with WEAK gives "Privacy score 42 out of 100,
    // needs work."
    val quality = bandLabel(band).lowercase()
    return "Privacy score $score out of 100, $quality."
  }

  /** "/ 100" suffix for the score number. */
  const val SCORE_SUFFIX = "/ 100"
}
