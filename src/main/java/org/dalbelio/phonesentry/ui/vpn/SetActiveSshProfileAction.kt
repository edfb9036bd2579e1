package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.SshProfile

/** Callback making the given SSH profile the active one. */
internal class SetActiveSshProfileAction(
    private val viewModel: VpnViewModel,
    private val profile: SshProfile,
) : () -> Unit {
    override fun invoke() {
        // Only the id captured at construction is passed, not the current selection.
        viewModel.onSetActiveSshProfile(profile.id)
    }
}
