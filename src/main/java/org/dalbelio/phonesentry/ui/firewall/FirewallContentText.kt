/*
 * Holds the fixed English strings for the firewall screen, grouped by the card each set labels:
 * status, enforcement mode, per-app rules, connection log, global policy and limitations. Each
 * value is a compile-time constant, so callers get it inlined and editing a string needs a rebuild
 * of every user.
 */
package org.dalbelio.phonesentry.ui.firewall

/**
 * User-facing strings for the firewall screen.
 */
object FirewallContentText {
    const val TITLE = "Firewall"
    const val SUBTITLE =
        "A local, no-root firewall. Block an app's network access, or allow it — enforced on device with no external server."

    const val STATUS_CARD_TITLE = "Status"
    const val START = "Start firewall"
    const val STOP = "Stop firewall"
    const val RUNNING = "Firewall active"
    const val STOPPED = "Firewall off"
    const val STARTING = "Starting…"
    /**
     * This text promises that the tunnel is local-only and that it replaces any other active VPN,
     * so it should change whenever the VPN behaviour changes.
     */
    const val CONSENT_NEEDED =
        "Android will ask you to allow a VPN connection. This VPN is local-only — it does not send your traffic anywhere. It will replace any active VPN (e.g. Mullvad) while running."

    const val MODE_CARD_TITLE = "Enforcement mode"
    /**
     * The two mode labels are opposites: the text in brackets says whether the chosen apps form an
     * allow list or a block list.
     */
    const val DEFAULT_BLOCK = "Block apps by default (allow only chosen apps)"
    const val DEFAULT_ALLOW = "Allow apps by default (block only chosen apps)"

    const val APPS_CARD_TITLE = "Per-app rules"

    const val LOG_CARD_TITLE = "Connection log"
    const val LOG_EMPTY = "No traffic captured yet. Blocked/allowed flows appear here while the firewall runs."

    const val SETTINGS_CARD_TITLE = "Global policy"
    const val BLOCKLIST_ENABLE = "Use tracker blocklist"
    const val IMPORT_BLOCKLIST = "Import blocklist (hosts / AdGuard)"
    /**
     * These two labels describe opposite behaviours when the firewall errors, so only one of them
     * applies at a time.
     */
    const val FAIL_OPEN = "Fail open (allow traffic if the firewall errors)"
    const val FAIL_CLOSED = "Fail closed (drop traffic if the firewall errors)"
    const val FORWARDING_ENABLE = "Full traffic forwarding (experimental)"
    /**
     * The string is joined from literals with plus, and that joining still counts as a constant
     * expression, so const is allowed.
     */
    const val FORWARDING_EXPLAIN =
        "Off: split tunnel (default, proven). Allowed apps bypass the tunnel at full speed; only chosen apps are captured and blocked. " +
            "On: every app's traffic is captured and forwarded through the tunnel, so an otherwise-allowed app can be filtered per-domain " +
            "(e.g. block a tracker domain while the app keeps working). Experimental and may reduce throughput; per-app allow/block is " +
            "enforced most reliably in split-tunnel mode."

    const val LIMITATIONS_TITLE = "What this can and cannot see"
    /**
     * The text calls the forwarding option "above", so it assumes the policy card is shown before
     * this section.
     */
    const val LIMITATIONS =
        "Encrypted DNS (DoH/DoT) and Encrypted ClientHello (ECH) hide the domain inside TLS and bypass domain-level filtering. " +
            "Per-app allow/block is always enforced. " +
            "Domain filtering of an otherwise-allowed app needs full traffic forwarding — turn on the experimental forwarding mode above to enable it; in split-tunnel mode allowed apps bypass the tunnel for full speed."
}
