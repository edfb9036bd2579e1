package org.dalbelio.phonesentry.ui.vpn

import androidx.compose.runtime.MutableState

/**
 * Probes the exit IP through the given `ViewModel` and stores the result
 * in the status card's `exitIp` / `checking` / `checked` state slots.
 */
internal suspend fun refreshStatusCardExit(
    viewModel: VpnViewModel,
    exitIp: MutableState<String>,
    checking: MutableState<Boolean>,
    checked: MutableState<Boolean>,
) {
    // exitIp is written before the flags, so checked never turns true while exitIp still holds the
    // earlier value.
    val probed = viewModel.refreshExitIp()
    exitIp.value = probed ?: VpnContentText.EXIT_IP_UNAVAILABLE
    checking.value = false
    checked.value = true
}
