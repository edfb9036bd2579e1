package org.dalbelio.phonesentry.ui.vpn

/**
 * Choice between the custom config and Mullvad WireGuard sources.
 */
internal enum class WgChoice { CUSTOM, MULLVAD }
