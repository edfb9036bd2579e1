package org.dalbelio.phonesentry.firewall

private const val MAX_DOMAIN_LEN = 253
private const val MAX_LABEL_LEN = 63

/**
 * True if [domain] is non-empty, at most [MAX_DOMAIN_LEN] characters, has at
 * least two labels, and every label is 1..[MAX_LABEL_LEN] characters of
 * lowercase letters, digits, '-' or '_'.
 */
fun isWellFormedDomainName(domain: String): Boolean {
    if (domain.isEmpty() || domain.length > MAX_DOMAIN_LEN) return false
    if (!domain.contains('.')) return false
    var labelLen = 0
    for (c in domain) {
        if (c == '.') {
            if (labelLen == 0 || labelLen > MAX_LABEL_LEN) return false
            labelLen = 0
        } else {
            if (c !in 'a'..'z' && c !in '0'..'9' && c != '-' && c != '_') return false
            labelLen++
        }
    }
    return labelLen in 1..MAX_LABEL_LEN
}

/**
 * Bulk upstream-blocklist parser.
 *
 * Implements [parse] (hosts, ABP subset, plain). Each line is parsed on its
 * own, yielding a [Sequence] of [BlocklistEntry]; lines that yield no entry
 * are skipped.
 *
 * Emitted domains have been passed through [normaliseDomain] and are
 * well-formed (bounded, multi-label, LDH).
 *
 * Pure / I/O-free: the caller owns reading, downloading, caching,
 * decompression, and line→[Sequence] splitting. This module only transforms
 * an already-obtained line sequence into a [Sequence] of [BlocklistEntry].
 */
object BlocklistParser {

    /**
     * Hosts-file sink addresses (a line redirecting a domain to one of
     * these is treated as a block). Anything else is a non-blocking mapping
     * (e.g. a LAN entry) and is skipped.
     */
    private val SINK_ADDRESSES: Set<String> = setOf("0.0.0.0", "127.0.0.1", "::", "::1")

    /**
     * Well-known bare hostnames emitted by hosts blocklists that are not
     * blockable domains. Checked AFTER [normaliseDomain]
     * canonicalises the candidate.
     */
    private val SKIP_NAMES: Set<String> = setOf(
        "localhost",
        "localhost.localdomain",
        "local",
        "broadcasthost",
        "ip6-localhost",
        "ip6-loopback",
        "ip6-localnet",
        "ip6-mcastprefix",
        "ip6-allnodes",
        "ip6-allrouters",
        "ip6-allhosts",
        "0.0.0.0",
    )

    // ----- public API --------------------------------------------------------

    /**
     * Parse a [Sequence] of raw lines in the given upstream [format] into a
     * [Sequence] of [BlocklistEntry]. Malformed lines are skipped silently —
     * a corrupted upstream lowers coverage but never breaks the import.
     */
    fun parse(lines: Sequence<String>, format: BlocklistFormat): Sequence<BlocklistEntry> =
        lines
            .mapNotNull { raw ->
                when (format) {
                    BlocklistFormat.HOSTS -> parseHostsLine(raw)
                    BlocklistFormat.ABP -> parseAbpLine(raw)
                    BlocklistFormat.PLAIN -> parsePlainLine(raw)
                }
            }

    // ----- parseHostsLine ----------------------------------------------------

    /**
     * Parse a single /etc/hosts-style line. Returns null for blank,
     * comment-only, skipped nameword, or non-blocking mapping lines.
     *
     * Sink-address rows are blockable (exception=false), with the
     * well-formedness gate applied to the candidate domain.
     */
    fun parseHostsLine(raw: String): BlocklistEntry? {
        val code = stripComment(raw, '#').trim()
        if (code.isEmpty()) return null

        // Split on runs of spaces/tabs; hosts format is whitespace-tolerant.
        val fields = code.split(*charArrayOf(' ', '\t')).filter { it.isNotEmpty() }
        if (fields.size < 2) return null // need at least "<ip> <domain>"
        val ip = fields[0]

        // Only block-mapping rows (sink address) are blockable. Non-blocking
        // mappings (e.g. a LAN address) are not.
        if (ip !in SINK_ADDRESSES) return null

        val candidate = normaliseDomain(fields[1])
        val domain = acceptable(candidate) ?: return null
        return BlocklistEntry(domain = domain, exception = false)
    }

    // ----- parseAbpLine ------------------------------------------------------

    /**
     * Parse a single ABP filter line (subset). Returns null for blank lines,
     * comments, section headers, and any non-domain syntax (path rules,
     * regex, wildcards, unsupported options).
     *
     * Recognised forms (all possibly preceded by a `@@` whitelist marker):
     *   - `||domain^`            -> BlocklistEntry(domain, exception=false)
     *   - `@@||domain^`          -> BlocklistEntry(domain, exception=true)
     *   - `||domain^$third-party` (also `$all`, `$document`, `$important`)
     *     -> the modifier is stripped and the domain kept.
     *
     * Everything else (cosmetic `##`/`#@#`, html-rules `#?#`, `/regex/`,
     * `*`/`^` wildcards) is rejected so a line we can't safely interpret never
     * becomes a half-correct domain rule.
     */
    fun parseAbpLine(raw: String): BlocklistEntry? {
        val line = raw.trim()
        if (line.isEmpty()) return null
        // ABP comment line.
        if (line.startsWith('!')) return null
        // Section header, cosmetic ## / exception-cosmetic #@# / HTML-rule #?# — fail closed.
        if (line.startsWith('[') ||
            line.contains("##") ||
            line.contains("#@#") ||
            line.contains("#?#")
        ) return null
        // Regex (/.../) — not a simple domain block.
        if (line.startsWith('/')) return null

        // Whitelist marker: "@@". A whitelisted domain still returns a row,
        // but with exception=true — we do not interpret the flag further.
        val exception: Boolean
        var rest = line
        if (rest.startsWith("@@")) {
            exception = true
            rest = rest.substring(2)
        } else {
            exception = false
        }

        // Domain-block anchor "||".
        if (rest.startsWith("||")) {
            rest = rest.substring(2)
        }
        // A single leading '|' is a start anchor, not a domain.
        rest = rest.removePrefix("|")

        // Strip ABP options after '$' (e.g. $third-party,$domain=…). We keep
        // only domain-only rules: with-options skipped; bare rules kept.
        run {
            val dollar = rest.indexOf('$')
            if (dollar >= 0) {
                val opts = rest.substring(dollar + 1)
                // Domain-only small set: $third-party, $all, $document, $important, bare.
                val isDomainOnly = opts == "third-party" || opts == "" ||
                    opts == "all" || opts == "document" || opts == "important" // accepted safe set
                if (!isDomainOnly) return null
                rest = rest.substring(0, dollar)
            }
        }

        // A caret terminator "...^" or end anchor "|" marks end of domain; strip the
        // trailing anchor characters so we test just the hostname part.
        var hostPart = rest.trimEnd('^', '|')

        // Any of these in what remains is not a plain domain rule:
        //  - '/' path component
        //  - '*' wildcard inside the host
        //  - '^' internal caret separator
        if (hostPart.contains('/') || hostPart.contains('*') || hostPart.contains('^')) return null

        val candidate = normaliseDomain(hostPart)
        val domain = acceptable(candidate) ?: return null
        return BlocklistEntry(domain = domain, exception = exception)
    }

    // ----- parsePlainLine ----------------------------------------------------

    /**
     * Parse a single plain-domain line (one domain per line, `#`-commented).
     * Returns null for blank/comment-only or malformed lines.
     */
    fun parsePlainLine(raw: String): BlocklistEntry? {
        val code = stripComment(raw, '#').trim()
        if (code.isEmpty()) return null
        // A plain line is a single domain token; internal whitespace rejects it.
        if (code.any { it == ' ' || it == '\t' }) return null
        val candidate = normaliseDomain(code)
        val domain = acceptable(candidate) ?: return null
        return BlocklistEntry(domain = domain, exception = false)
    }

    // ----- shared helpers ----------------------------------------------------

    /**
     * Strip a trailing comment introduced by [marker]. Everything from the
     * first occurrence is removed.
     */
    private fun stripComment(raw: String, marker: Char): String {
        val at = raw.indexOf(marker)
        return if (at >= 0) raw.substring(0, at) else raw
    }

    /**
     * A candidate domain, run through the well-formedness gate, or null if it is
     * skipped (well-known bare name) or malformed/oversize.
     */
    private fun acceptable(candidate: String): String? {
        if (candidate in SKIP_NAMES) return null
        return if (isWellFormedDomainName(candidate)) candidate else null
    }
}
