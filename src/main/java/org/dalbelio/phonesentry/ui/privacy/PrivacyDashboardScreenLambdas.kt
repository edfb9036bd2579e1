/*
 * Holds the dashboard's degraded-score note as one shared composable lambda, so every card that
 * shows the note passes the same instance. The note is secondary text in the small body style,
 * padded by CARD_INNER_PADDING.
 */
package org.dalbelio.phonesentry.ui.privacy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shared lambda for the degraded-score note; its ColumnScope receiver means it can only be placed
 * inside Column content.
 */
internal object PrivacyDashboardScreenLambdas {
  /**
   * Uses the muted onSurfaceVariant colour, so the note reads as secondary to the card content.
   */
  val cardDegradedNote: @Composable ColumnScope.() -> Unit = {
      Text(
        text = PrivacyDashboardContent.DEGRADED_NOTE,
        modifier = Modifier.padding(CARD_INNER_PADDING),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
}
