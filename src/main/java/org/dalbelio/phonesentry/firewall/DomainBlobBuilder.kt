package org.dalbelio.phonesentry.firewall

/**
 * Builds the compact, read-only domain-blocklist blob and looks domains up in it.
 *
 * ### Format
 * Domains are stored **reversed-label** and **lexicographically sorted**.
 * Reversing labels turns domain suffixes into leading-label prefixes, so a query
 * is matched by binary-searching for the reversed query and for each of its
 * parents (its prefixes cut at every `.`).
 *
 * Blob layout: [DomainBlob.bytes] holds all ASCII reversed names concatenated;
 * [DomainBlob.offsets] has `count + 1` entries, with entry `i` the byte offset
 * where name `i` starts and entry `count` the total length, so name `i` is
 * `bytes[offsets[i], offsets[i+1])`.
 *
 * [build] is a deterministic function of the input domain set, so an unchanged
 * set produces an equal blob.
 */
object DomainBlobBuilder {

    /** Reversed-label form of a domain: "www.ads.com" -> "com.ads.www". */
    fun reverseLabels(domain: String): String {
        val labels = domain.split('.')
        return labels.asReversed().joinToString(".")
    }

    /**
     * Build a blob from forward domain strings. All inputs are normalised first;
     * entries that are not well-formed domain names are **skipped**, and
     * duplicates are stored once.
     */
    fun build(domains: Sequence<String>): DomainBlob {
        // sorted() uses String.compareTo, the same order exactSearch relies on. A different sort
        // here would make lookups miss entries.
        val reversed = domains
            .map { normaliseDomain(it) }
            .filter { isWellFormedDomainName(it) }
            .map { reverseLabels(it) }
            .distinct()
            .sorted()
            .toList()

        // Byte offsets equal character offsets only because every name is ASCII.
        val byteLists = reversed.map { it.toByteArray(Charsets.US_ASCII) }
        // For example, ["com.a", "org.bc"] gives offsets [0, 5, 11] and an 11-byte array.
        val offsets = IntArray(byteLists.size + 1)
        var total = 0
        for (i in byteLists.indices) {
            offsets[i] = total
            total += byteLists[i].size
        }
        offsets[byteLists.size] = total

        val bytes = ByteArray(total)
        for (i in byteLists.indices) {
            byteLists[i].copyInto(bytes, offsets[i])
        }
        return DomainBlob(bytes = bytes, offsets = offsets, count = byteLists.size)
    }

    /**
     * True if [domain] is blocked, i.e. its exact form or any `.`-separated
     * ancestor (parent domain) is in the blob. A domain that is not well formed
     * never matches.
     */
    fun contains(blob: DomainBlob, domain: String): Boolean {
        val d = normaliseDomain(domain)
        if (!isWellFormedDomainName(d)) return false
        val query = reverseLabels(d)

        // Enumerate the query and each parent: cut points are every '.', plus the
        // whole query as the final (un-dotted) entry.
        if (query.isEmpty()) return false
        // For example, query "com.ads.www" probes "com", then "com.ads", then "com.ads.www". Cuts
        // fall only at dots, so an entry "com.ad" never matches "com.ads".
        var dot = query.indexOf('.')
        while (true) {
            val ancestor = if (dot < 0) query else query.substring(0, dot)
            if (exactSearch(blob, ancestor)) return true
            if (dot < 0) break
            dot = query.indexOf('.', dot + 1)
        }
        return false
    }

    /** Binary-search the sorted [blob] for an exact [needle]. */
    private fun exactSearch(blob: DomainBlob, needle: String): Boolean {
        var lo = 0
        var hi = blob.count - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // Each probe decodes one entry, so a lookup builds O(log n) short strings per
            // ancestor.
            val entry = String(
                blob.bytes,
                blob.offsets[mid],
                blob.offsets[mid + 1] - blob.offsets[mid],
                Charsets.US_ASCII,
            )
            val cmp = entry.compareTo(needle)
            when {
                cmp == 0 -> return true
                cmp < 0 -> lo = mid + 1
                else -> hi = mid - 1
            }
        }
        return false
    }

    data class DomainBlob(
        val bytes: ByteArray, // all reversed names, ASCII, concatenated
        val offsets: IntArray, // count+1 prefix offsets into bytes
        val count: Int,
    ) {
        // Arrays are compared by content.
        override fun equals(other: Any?): Boolean =
            other is DomainBlob && count == other.count &&
                bytes.contentEquals(other.bytes) && offsets.contentEquals(other.offsets)

        /**
         * This is content-based to stay consistent with equals.
         */
        override fun hashCode(): Int =
            (bytes.contentHashCode() * 31 + offsets.contentHashCode()) * 31 + count
    }
}
