package org.dalbelio.phonesentry.ui.vpn

/**
 * File-private choice between the custom config and Mullvad WireGuard sources.
 */
private enum class WgChoice { CUSTOM, MULLVAD }
