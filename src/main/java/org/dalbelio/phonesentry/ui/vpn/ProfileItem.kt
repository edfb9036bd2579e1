/*
 * Renders one WireGuard profile row in a lazy list, marking it active when its id matches the
 * egress state's activeProfileId and passing remembered set-active and remove actions to
 * ProfileRow.
 */
package org.dalbelio.phonesentry.ui.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.dalbelio.phonesentry.netcapture.WgProfile

/** Row content for one WireGuard profile in the lazy profile list. */
class ProfileItem(
    private val items: List<WgProfile>,
    private val viewModel: VpnViewModel,
    private val egress: State<*>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        val isActive = profile.id == egressState(egress).activeProfileId
        // Keyed on viewModel and profile, so recomposition reuses the same action object until
        // either changes.
        val onSetActive = remember(viewModel, profile) { SetActiveProfileAction(viewModel, profile) }
        val onRemove = remember(viewModel, profile) { RemoveProfileAction(viewModel, profile) }
        ProfileRow(profile, isActive, onSetActive, onRemove)
    }
}
