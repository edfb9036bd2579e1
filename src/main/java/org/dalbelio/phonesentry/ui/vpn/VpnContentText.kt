/*
 * Holds the fixed English text for the VPN and egress screen as compile-time string constants,
 * grouped by screen section; the object has no state or behaviour, so nothing depends on the order
 * in which its values are read.
 */
package org.dalbelio.phonesentry.ui.vpn

/**
 * User-facing strings for the VPN / Egress screen.
 */
internal object VpnContentText {
    const val TITLE = "VPN / Egress"
    /**
     * The text is split with + across lines, which a const val still allows because every operand
     * is itself a constant; each fragment except the last ends in a space so the words do not run
     * together.
     */
    const val SUBTITLE = "Route the firewall's forwarded traffic through a " +
        "WireGuard or SSH tunnel, or keep it direct. Tunnelling forces " +
        "full-forwarding mode and may reduce throughput."

    const val STATUS_TITLE = "Status"
    /**
     * Each status is kept as two complete sentences, one for each yes/no state, so no status text
     * has to be assembled at runtime.
     */
    const val TUNNEL_UP = "Tunnel up: Yes"
    const val TUNNEL_DOWN = "Tunnel up: No"
    const val SSH_CONNECTED = "SSH connected: Yes"
    const val SSH_NOT_CONNECTED = "SSH connected: No"

    // Egress selection.
    const val EGRESS_TITLE = "Egress"
    /**
     * Four egress choices: direct, two WireGuard variants and SSH.
     */
    const val EGRESS_DIRECT = "Direct (no tunnel)"
    const val EGRESS_WG_MULLVAD = "WireGuard — Mullvad"
    const val EGRESS_WG_CUSTOM = "WireGuard — custom"
    const val EGRESS_SSH = "SSH (dynamic forwarding)"
    const val EGRESS_SSH_NOTE = "WireGuard is the performance choice. SSH is TCP-over-TCP " +
        "(slower, worse under packet loss); use it when you only have an SSH server or want " +
        "SSH-shaped traffic."
    const val NOT_TUNNELLED = "WireGuard is not the active egress; traffic exits directly."

    // SSH server profile.
    const val SSH_TITLE = "SSH server"
    /**
     * Holds the same text as CUSTOM_NAME_LABEL but stays a separate constant, so the SSH and
     * WireGuard forms can be relabelled independently.
     */
    const val SSH_NAME_LABEL = "Profile name"
    const val SSH_HOST_LABEL = "Host"
    const val SSH_PORT_LABEL = "Port"
    const val SSH_USER_LABEL = "Username"
    const val SSH_AUTH_TITLE = "Authentication"
    const val SSH_AUTH_KEY = "Private key (ed25519 / RSA)"
    const val SSH_AUTH_PASSWORD = "Password"
    const val SSH_KEY_LABEL = "Paste private key (PEM / OpenSSH)"
    const val SSH_KEY_PASSPHRASE_LABEL = "Key passphrase (optional)"
    /**
     * Holds the same text as SSH_AUTH_PASSWORD; one constant names the authentication choice and
     * the other labels the input field.
     */
    const val SSH_PASSWORD_LABEL = "Password"
    const val SSH_HELP = "Allowed traffic egresses via this server's dynamic forwarding " +
        "(the ssh -D model). The host key is pinned on first connect; a later change is " +
        "refused as a possible MITM."
    const val CHECK_EXIT_IP = "Check exit IP"
    /**
     * Ends at the colon with no value, unlike EXIT_IP_UNKNOWN, which is a complete line on its
     * own.
     */
    const val EXIT_IP_PREFIX = "Observed exit IP:"
    const val EXIT_IP_UNKNOWN = "Observed exit IP: not checked yet"
    const val EXIT_IP_CHECKING = "Checking exit IP…"
    /**
     * Lowercase and without a label, so it reads as a word placed after a prefix rather than as a
     * full sentence.
     */
    const val EXIT_IP_UNAVAILABLE = "unavailable"
    const val SSH_ADD = "Add SSH profile"
    const val HOSTKEY_MISMATCH_TITLE = "SSH host key changed — refused"
    /**
     * Each concatenated fragment except the last again ends in a space so that the sentences stay
     * separated.
     */
    const val HOSTKEY_MISMATCH_BODY = "The SSH server presented a host key that does NOT " +
        "match the one pinned on first connect. This can mean a man-in-the-middle. The " +
        "connection was refused and nothing was sent. If you deliberately rebuilt the " +
        "server, delete the SSH profile and add it again to re-pin."
    const val HOSTKEY_MISMATCH_DISMISS = "Dismiss"
    const val SSH_ADD_OK = "SSH profile added and activated."
    const val SSH_ADD_INVALID = "Invalid: check host, username, and the key or password."

    // Kill-switch: fail closed — block, never send unencrypted, on tunnel drop.
    const val KILLSWITCH_TITLE = "Kill-switch"
    const val KILLSWITCH_LABEL = "Kill-switch (fail closed)"
    const val KILLSWITCH_HELP = "Fail closed: if the tunnel drops, blocked instead of sent unencrypted."

    // Mullvad managed provisioning.
    const val MULLVAD_TITLE = "Mullvad"
    const val MULLVAD_ACCOUNT_LABEL = "Mullvad account number"
    const val MULLVAD_ADD = "Register & add"
    const val MULLVAD_REGISTERING = "Registering with Mullvad…"
    const val MULLVAD_WARNING = "Registers this device with Mullvad (uses one of your 5 device slots)."

    // Saved WireGuard profiles.
    const val PROFILES_TITLE = "Saved profiles"
    const val PROFILES_EMPTY = "No profiles yet. Import a custom .conf or add a Mullvad account above."
    const val PROFILE_DELETE_CD = "Delete profile"

    // Custom user-supplied WireGuard: import / paste a standard .conf.
    const val CUSTOM_TITLE = "Custom WireGuard"
    const val CUSTOM_CONF_LABEL = "Paste WireGuard .conf"
    const val CUSTOM_IMPORT = "Import profile"
    const val CUSTOM_NAME_LABEL = "Profile name"
    const val CUSTOM_IMPORT_OK = "Profile imported and activated."
    const val CUSTOM_IMPORT_FAILED = "Import failed"

    /**
     * The handshake status is a pair of whole sentences, like the tunnel and SSH status lines.
     */
    const val HANDSHAKE_OK = "Handshake: OK"
    const val HANDSHAKE_NONE = "Handshake: not yet"

    // Firewall service status.
    const val FW_RUNNING = "Firewall active"
    const val FW_STARTING = "Starting…"
    const val FW_STOPPED = "Firewall off"
}
