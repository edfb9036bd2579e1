/*
 * Exposes the firewall controller's egress, status and SSH host-key alert flows to the VPN screen,
 * and forwards each user action to the controller unchanged. Only refreshExitIp adds logic of its
 * own: it runs the lookup on the IO dispatcher and turns any thrown exception into null. The
 * companion factory lets the screen build this view model around a given controller.
 */
package org.dalbelio.phonesentry.ui.vpn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.dalbelio.phonesentry.netcapture.EgressSettings
import org.dalbelio.phonesentry.netcapture.EgressType
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.netcapture.FirewallStatus
import org.dalbelio.phonesentry.netcapture.SshConfig
import org.dalbelio.phonesentry.netcapture.WireGuardConfigParser

class VpnViewModel(private val controller: FirewallController) : ViewModel() {

    /**
     * These flows are read from the controller once, at construction, so the view model keeps no
     * state of its own and the screen sees whatever the controller emits.
     */
    val egress: StateFlow<EgressSettings> = controller.egress
    val status: StateFlow<FirewallStatus> = controller.status
    val sshHostKeyAlert: StateFlow<Boolean> = controller.sshHostKeyAlert

    fun onSelectDirect() = controller.setEgressType(EgressType.DIRECT)
    fun onSelectWireGuard() = controller.setEgressType(EgressType.WIREGUARD)
    fun onSelectSsh() = controller.setEgressType(EgressType.SSH)
    fun onSetKillSwitch(enabled: Boolean) = controller.setKillSwitch(enabled)
    fun onSetActiveProfile(id: String?) = controller.setActiveProfile(id)
    fun onRemoveProfile(id: String) = controller.removeProfile(id)
    fun onSetActiveSshProfile(id: String?) = controller.setActiveSshProfile(id)
    fun onRemoveSshProfile(id: String) = controller.removeSshProfile(id)
    fun onClearSshHostKeyAlert() = controller.clearSshHostKeyAlert()

    fun onImportCustom(name: String, conf: String): WireGuardConfigParser.ParseResult =
        controller.importCustomProfile(name, conf)
    fun onAddSsh(name: String, config: SshConfig): Boolean =
        controller.addSshProfile(name, config)
    fun onAddMullvad(account: String, onResult: (Boolean, String?) -> Unit) =
        controller.addMullvadProfile(account, onResult)

    fun wgTunnelUp(): Boolean = controller.wgTunnelUp()
    fun wgHandshakeOk(): Boolean = controller.wgHandshakeOk()
    fun sshTunnelUp(): Boolean = controller.sshTunnelUp()

    /**
     * Any exception from observedExitIp is mapped to null, so a caller cannot tell a failed lookup
     * from a null result.
     */
    suspend fun refreshExitIp(): String? = withContext(Dispatchers.IO) {
        runCatching { controller.observedExitIp() }.getOrNull()
    }

    companion object {
        fun factory(controller: FirewallController): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because create returns a VpnViewModel whatever modelClass
                // is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = VpnViewModel(controller) as T
            }
    }
}
