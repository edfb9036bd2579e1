/*
 * Lists every state the update screen can be in as one sealed set, so a `when` over a phase must
 * cover each case; only `Refused` and `ReadyToInstall` carry data.
 */
package org.dalbelio.phonesentry.ui.update

import org.dalbelio.phonesentry.update.DownloadVerification
import org.dalbelio.phonesentry.update.UpdateManager

/** Phases of the update flow shown on the update screen. */
sealed interface UpdatePhase {
    data object Idle : UpdatePhase
    data object Checking : UpdatePhase
    data object Offline : UpdatePhase
    data object UpToDate : UpdatePhase
    data object Available : UpdatePhase
    data object NotesDialog : UpdatePhase
    data object Downloading : UpdatePhase
    /**
     * `reason` is nullable, so a refusal can exist without a known cause, and code showing it must
     * handle null.
     */
    data class Refused(val reason: DownloadVerification.Reason?) : UpdatePhase
    data object Error : UpdatePhase
    data object NeedsInstallPermission : UpdatePhase
    data class ReadyToInstall(val prepared: UpdateManager.PreparedInstall) : UpdatePhase
    data object InstallLaunched : UpdatePhase
}
