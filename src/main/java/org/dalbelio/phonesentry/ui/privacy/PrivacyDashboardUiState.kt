package org.dalbelio.phonesentry.ui.privacy

import org.dalbelio.phonesentry.model.privacy.PrivacyScore

/**
 * UI state for the privacy dashboard. [Ready.degraded] is the computed score's "data couldn't be
 * fully read" flag (e.g. Shizuku absent) the UI can surface as a quiet note.
 */
sealed interface PrivacyDashboardUiState {
  /** Computing the score. */
  data object Loading : PrivacyDashboardUiState

  /**
   * A degraded score is still Ready; the flag only marks inputs scored conservatively.
   */
  data class Ready(val score: PrivacyScore, val degraded: Boolean) : PrivacyDashboardUiState
}
