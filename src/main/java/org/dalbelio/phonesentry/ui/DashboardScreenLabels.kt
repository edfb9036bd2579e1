/*
 * Holds the dashboard's fixed button labels and two info-card bodies as top-level composable
 * lambdas, so screens can pass them as slot content instead of declaring new lambdas at each call.
 * The button labels take a RowScope receiver, which matches the content slot of Material3 buttons.
 * The two summary blocks take no receiver and emit several Text nodes with no layout of their own.
 */
package org.dalbelio.phonesentry.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dalbelio.phonesentry.model.BootCriticalDenylist

internal val PrivacyDashboardButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Privacy dashboard")
}

internal val BrowsePackagesButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Browse installed packages")
}

internal val ShizukuStatusButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Shizuku status")
}

internal val CpuUsageButtonLabel: @Composable RowScope.() -> Unit = {
  Text("CPU usage by app")
}

internal val PermissionAuditorButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Permission auditor")
}

internal val WhatChangedButtonLabel: @Composable RowScope.() -> Unit = {
  Text("What changed (re-bloat watch)")
}

internal val DisableBloatwareButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Disable bloatware (staged)")
}

internal val FirewallButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Firewall (block app network)")
}

internal val VpnEgressButtonLabel: @Composable RowScope.() -> Unit = {
  Text("VPN / Egress")
}

internal val BackupRestoreButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Back up & restore data")
}

internal val AiAdvisorButtonLabel: @Composable RowScope.() -> Unit = {
  Text("AI advisor (optional)")
}

internal val CheckUpdatesButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Check for updates")
}

/**
 * Counts are read from BootCriticalDenylist on every composition, so the text follows the compiled
 * lists; with 3 entries and 2 prefixes it reads "3 exact entries, 2 prefix rules, rule set v1."
 */
internal val DenylistSummaryContent: @Composable () -> Unit = {
  val summary =
    "${BootCriticalDenylist.ENTRIES.size} exact entries, " +
      "${BootCriticalDenylist.PREFIXES.size} prefix rules, rule set v1."
  Text(summary, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
  Text(
    "Compiled in, not configurable. These rules short-circuit before any scoring, " +
      "and before the optional AI second opinion is even consulted.",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
  )
}

/**
 * Emits one Text per TIER_SUMMARY line in list order, and an empty list renders nothing.
 */
internal val TierSummaryContent: @Composable () -> Unit = {
  DashboardContent.TIER_SUMMARY.forEach { line ->
    Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
}
