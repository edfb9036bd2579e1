package org.dalbelio.phonesentry.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is one shared button-label lambda. Its text is a literal copy of an UpdateContent
 * constant (such as INSTALL_BUTTON), so wording edits must be made in both places.
 */
internal object ComposableSingletons_UpdateScreenKt {
  internal val `lambda$-1652712717`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Review and update") }

  internal val `lambda$29026688`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Cancel") }

  internal val `lambda$-705674831`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Install update") }

  internal val `lambda$-232155888`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Open settings") }

  internal val `lambda$1250430635`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Download update") }

  internal val `lambda$2017605500`: @Composable() (RowScope.() -> Unit) = @Composable() { Text("Not now") }
}
