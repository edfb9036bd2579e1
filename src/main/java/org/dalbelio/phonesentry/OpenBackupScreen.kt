/*
 * Logs a backup screen view, then asks the backup view model to refresh.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.ui.backup.BackupViewModel

private suspend fun openBackupScreen(analytics: AnalyticsRecorder, backupViewModel: BackupViewModel) {
    analytics.screenView(Routes.BACKUP)
    // Runs only after screenView returns.
    backupViewModel.refresh()
}
