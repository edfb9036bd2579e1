package org.dalbelio.phonesentry.ui.privacy

import org.dalbelio.phonesentry.model.privacy.SubScoreId

/**
 * Where each score card sends the user. Every callback defaults to a no-op so callers can supply
 * or omit just what matters. Tapping a card jumps straight to the feature that would improve that
 * dimension.
 */
data class PrivacyDashboardActions(
  val onOpenDisable: () -> Unit = {},
  val onOpenFirewall: () -> Unit = {},
  val onOpenAuditor: () -> Unit = {},
  val onOpenBackup: () -> Unit = {},
  val onOpenBootDiff: () -> Unit = {},
) {
  /**
   * The action wired to [id]. An exhaustive `when`, so adding a [SubScoreId] forces this to be
   * updated rather than silently routing to nothing.
   */
  fun forSubScore(id: SubScoreId): () -> Unit =
    when (id) {
      // Each sub-score maps to exactly one callback. An unset callback leaves its default no-op,
      // so that card's tap does nothing rather than failing.
      SubScoreId.BLOAT_REDUCED -> onOpenDisable
      SubScoreId.NETWORK_PROTECTION -> onOpenFirewall
      SubScoreId.PERMISSION_HYGIENE -> onOpenAuditor
      SubScoreId.BACKUP -> onOpenBackup
      SubScoreId.MONITORING -> onOpenBootDiff
    }
}
