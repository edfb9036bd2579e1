/*
 * Holds six fixed button labels as shared RowScope lambdas, one instance per label. A button that
 * receives one of them gets the same content object on every recomposition. Each label is a single
 * Text with a literal string.
 */
package org.dalbelio.phonesentry.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is one shared button-label lambda. Its text is a literal copy of an UpdateContent
 * constant (such as INSTALL_BUTTON), so wording edits must be made in both places.
 */
internal object UpdateScreenLambdas {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
   * passed directly as a button's content.
   */
  internal val reviewNotesButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Review and update") }

  internal val downloadCancelButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Cancel") }

  internal val installButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Install update") }

  internal val needsPermissionButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Open settings") }

  internal val notesDownloadButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Download update") }

  /**
   * Like the others, this label carries no state; changing its wording means editing only this
   * literal and its UpdateContent counterpart.
   */
  internal val notesCancelButtonLabel: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Not now") }
}
