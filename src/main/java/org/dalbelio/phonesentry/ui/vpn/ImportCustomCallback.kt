/*
 * Wraps a VpnViewModel as a function value passing a name and config text to onImportCustom,
 * returning its ParseResult.
 */
package org.dalbelio.phonesentry.ui.vpn

import org.dalbelio.phonesentry.netcapture.WireGuardConfigParser

/** Callback forwarding to `VpnViewModel.onImportCustom`. */
internal class ImportCustomCallback(private val viewModel: VpnViewModel) : (String, String) -> WireGuardConfigParser.ParseResult {
    override fun invoke(name: String, config: String): WireGuardConfigParser.ParseResult = viewModel.onImportCustom(name, config)
}
