package org.dalbelio.phonesentry.netcapture

/**
 * Which runtime realises the firewall's allow/deny. [DIRECT_SPLIT] is the split-tunnel machinery; [FORWARDING] is the
 * system-wide allowlist/denylist runtime. [FirewallConfig] defaults to DIRECT_SPLIT.
 */
enum class EnforcementMode { DIRECT_SPLIT, FORWARDING }
