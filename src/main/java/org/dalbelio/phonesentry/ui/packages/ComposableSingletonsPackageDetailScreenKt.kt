package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons used by Compose internals.
 */
object ComposableSingletonsPackageDetailScreenKt {
  /**
   * Lambda 1 used by Compose to improve skipping at runtime.
   */
  internal val lambda1: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Disable this package",
    )
  }

  /**
   * Lambda 2 used by Compose to improve skipping at runtime.
   */
  internal val lambda2: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Get AI opinion",
    )
  }

  /**
   * Lambda 3 used by Compose to improve skipping at runtime.
   */
  internal val lambda3: @Composable (() -> Unit) = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      "Back to the package list",
    )
  }
}
