package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of [PackageListScreen].
 */
object PackageListScreenLambdas {
  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val searchFieldLabel: @Composable (() -> Unit) = {
    Text("Search name or package id")
  }

  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val clearSearchIcon: @Composable (() -> Unit) = {
    Icon(Icons.Filled.Clear, "Clear search")
  }

  /**
   * One shared instance, which lets Compose skip it on recomposition.
   */
  internal val clearFiltersButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Clear filters",
    )
  }
}
