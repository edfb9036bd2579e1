package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/**
 * Egress plane type enum.
 *
 * DIRECT — no tunnel (default).
 * WIREGUARD — traffic routes through a WireGuard tunnel.
 * SSH — traffic routes through an SSH tunnel.
 */
@Serializable
enum class EgressType {
    /**
     * Stored by name, so renaming one resets decoded settings to defaults.
     */
    DIRECT,
    WIREGUARD,
    SSH,
}
