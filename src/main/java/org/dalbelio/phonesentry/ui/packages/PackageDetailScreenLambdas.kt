package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of [PackageDetailScreen].
 */
object PackageDetailScreenLambdas {
  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val disableButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Disable this package",
    )
  }

  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val aiOpinionButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Get AI opinion",
    )
  }

  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val backIcon: @Composable (() -> Unit) = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      "Back to the package list",
    )
  }
}
