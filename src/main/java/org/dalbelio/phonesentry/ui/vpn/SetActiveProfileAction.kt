package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.WgProfile

/** Callback making the given WireGuard profile the active one. */
internal class SetActiveProfileAction(
    private val viewModel: VpnViewModel,
    private val profile: WgProfile,
) : () -> Unit {
    override fun invoke() {
        // Passes only the id captured at construction, not whichever profile is current.
        viewModel.onSetActiveProfile(profile.id)
    }
}
