/*
 * Adds one lazy-list row per SSH profile. Each row compares its profile id with the egress state's
 * active SSH profile id and gets select and remove callbacks that act on that id through the view
 * model.
 */
package org.dalbelio.phonesentry.ui.vpn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.dalbelio.phonesentry.netcapture.EgressSettings
import org.dalbelio.phonesentry.netcapture.SshProfile

// One row per SSH profile; the row of the active egress profile is marked active.
internal fun LazyListScope.sshProfileItems(
    profiles: List<SshProfile>,
    viewModel: VpnViewModel,
    egressState: State<EgressSettings>,
) {
    items(profiles) { profile ->
        val active = profile.id == egressState.value.activeSshProfileId
        // Keying remember on viewModel and profile keeps the same lambda across recompositions, so
        // SshProfileRow receives stable callbacks until either key changes.
        val onSelect = remember(viewModel, profile) {
            { viewModel.onSetActiveSshProfile(profile.id) }
        }
        val onRemove = remember(viewModel, profile) {
            { viewModel.onRemoveSshProfile(profile.id) }
        }
        SshProfileRow(
            profile,
            active,
            onSelect,
            onRemove,
        )
    }
}
