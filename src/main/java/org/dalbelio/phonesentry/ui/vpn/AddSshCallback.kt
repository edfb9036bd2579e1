/*
 * Wraps a VpnViewModel as a function value returning onAddSsh's Boolean result for a name and
 * SshConfig.
 */
package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.SshConfig

/** Callback forwarding to `VpnViewModel.onAddSsh`. */
internal class AddSshCallback(private val viewModel: VpnViewModel) : (String, SshConfig) -> Boolean {
    override fun invoke(name: String, config: SshConfig): Boolean = viewModel.onAddSsh(name, config)
}
