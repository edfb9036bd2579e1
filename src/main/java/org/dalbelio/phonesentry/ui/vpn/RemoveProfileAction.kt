/*
 * Binds a VpnViewModel and one WgProfile so each invocation calls onRemoveProfile with that
 * profile's id.
 */
package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.WgProfile

/** Callback removing the given WireGuard profile. */
internal class RemoveProfileAction(
    private val viewModel: VpnViewModel,
    private val profile: WgProfile,
) : () -> Unit {
    override fun invoke() {
        viewModel.onRemoveProfile(profile.id)
    }
}
