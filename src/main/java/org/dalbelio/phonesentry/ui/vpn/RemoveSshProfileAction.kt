/*
 * Binds a VpnViewModel and one SshProfile so each invocation calls onRemoveSshProfile with that
 * profile's id.
 */
package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.SshProfile

/** Callback removing the given SSH profile. */
internal class RemoveSshProfileAction(
    private val viewModel: VpnViewModel,
    private val profile: SshProfile,
) : () -> Unit {
    override fun invoke() {
        viewModel.onRemoveSshProfile(profile.id)
    }
}
