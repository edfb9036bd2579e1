/*
 * Turns a FirewallConfig into one delimited string and back. encode writes four fixed flag tokens,
 * the per-app overrides and the cellular-only set as three `;`-separated sections, and decode
 * reads them back leniently. Each flag is read from one exact token, so a missing or unknown token
 * leaves that field at its FirewallConfig default.
 */
package org.dalbelio.phonesentry.netcapture

/**
 * Codec for persisting [FirewallConfig] as a single string.
 *
 * Format:
 *
 *   "default=block|fail=closed|blocklist=on|mode=direct;pkg.aaa:ALLOW,pkg.bbb:BLOCK;pkg.ccc,pkg.ddd"
 *
 * Sections are separated by `;`:
 *   - part 1: `|`-separated `key=value` flags
 *   - part 2: comma-separated `pkg:POLICY` per-app overrides
 *   - part 3: comma-separated cellular-only block list
 */
object FirewallConfigCodec {

    fun encode(c: FirewallConfig): String {
        val perApp = c.perApp.entries.joinToString(",") { (pkg, policy) ->
            "$pkg:${policy.name}"
        }
        val cellular = c.blockOnCellularOnly.joinToString(",")
        val flags = buildString {
            append(if (c.defaultBlock) "default=block" else "default=allow")
            append('|')
            append(if (c.failOpen) "fail=open" else "fail=closed")
            append('|')
            append(if (c.blocklistEnabled) "blocklist=on" else "blocklist=off")
            append('|')
            append(if (c.enforcementMode == EnforcementMode.FORWARDING) "mode=forward" else "mode=direct")
        }
        // Empty maps and sets still keep their sections, so a default config encodes as
        // "default=allow|fail=open|blocklist=on|mode=direct;;".
        return "$flags;$perApp;$cellular"
    }

    fun decode(raw: String?): FirewallConfig {
        if (raw.isNullOrBlank()) return FirewallConfig()
        val parts = raw.split(';')
        val flags = parts.getOrNull(0).orEmpty().split('|')
        // Only the non-default tokens are matched, so absent flags mean allow, fail open,
        // blocklist on and direct mode.
        val defaultBlock = flags.any { it == "default=block" }
        val failOpen = !flags.any { it == "fail=closed" }
        val blocklistEnabled = !flags.any { it == "blocklist=off" }
        val enforcementMode = if (flags.any { it == "mode=forward" }) EnforcementMode.FORWARDING else EnforcementMode.DIRECT_SPLIT
        val perApp = parts.getOrNull(1).orEmpty().split(',')
            .filter { it.isNotBlank() && it.contains(':') }
            .mapNotNull { token ->
                val (pkg, name) = token.split(':', limit = 2)
                // An unknown policy name drops just that entry instead of failing the whole
                // decode.
                val policy = runCatching { AppPolicy.valueOf(name) }.getOrNull() ?: return@mapNotNull null
                // DEFAULT is dropped to match withApp, which never stores it.
                if (policy == AppPolicy.DEFAULT) null else pkg to policy
            }.toMap()
        // Blank tokens are filtered out because splitting an empty section yields one empty
        // string.
        val cellularOnly = parts.getOrNull(2).orEmpty().split(',')
            .filter { it.isNotBlank() }
            .toSet()
        return FirewallConfig(
            defaultBlock = defaultBlock,
            perApp = perApp,
            blockOnCellularOnly = cellularOnly,
            failOpen = failOpen,
            blocklistEnabled = blocklistEnabled,
            enforcementMode = enforcementMode,
        )
    }
}
