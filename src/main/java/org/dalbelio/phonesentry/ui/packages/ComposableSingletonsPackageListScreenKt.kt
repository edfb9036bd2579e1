package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons used by Compose internals.
 */
object ComposableSingletonsPackageListScreenKt {
  /**
   * Lambda 1 used by Compose to improve skipping at runtime.
   */
  internal val lambda1: @Composable (() -> Unit) = {
    Text("Search name or package id")
  }

  /**
   * Lambda 2 used by Compose to improve skipping at runtime.
   */
  internal val lambda2: @Composable (() -> Unit) = {
    Icon(Icons.Filled.Clear, "Clear search")
  }

  /**
   * Lambda 3 used by Compose to improve skipping at runtime.
   */
  internal val lambda3: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Clear filters",
    )
  }
}
