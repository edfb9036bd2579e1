package org.dalbelio.phonesentry.ui.privacy

import kotlinx.coroutines.flow.StateFlow

import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.privileged.PrivilegeState

/**
 * The sources the [PrivacyDashboardViewModel] reads to build a score, grouped into one parameter.
 * Backup recency comes from a [suspend] source. [clock] defaults to the system clock and can be
 * replaced, e.g. in tests.
 */
class PrivacyDashboardSources(
  val inventory: PackageInventory,
  val firewall: FirewallController,
  val bootDiff: BootDiffRepository,
  val privilegeState: StateFlow<PrivilegeState>,
  val lastBackupAtMillis: suspend () -> Long?,
  val analytics: AnalyticsRecorder,
  val clock: () -> Long = System::currentTimeMillis,
)
