package org.dalbelio.phonesentry.firewall

/**
 * Bounded IP→domain table filled from DNS answers.
 *
 * Policy:
 *   - Entry TTL is the DNS TTL clamped to `[minTtlMs, maxTtlMs]`.
 *   - Capacity cap evicts oldest insertions (LinkedHashMap insertion order).
 *   - Time comparisons are caller-supplied epoch millis — no Clock dependency.
 */
class IpDomainCache(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val minTtlMs: Long = DEFAULT_MIN_TTL_MS,
    private val maxTtlMs: Long = DEFAULT_MAX_TTL_MS
) {
    private data class Entry(val domain: String, val expiresAtMs: Long)

    private val map = LinkedHashMap<IpAddr, Entry>(64)

    @Synchronized
    fun put(ip: IpAddr, domain: String, ttlSeconds: Long, nowMs: Long) {
        if (domain.isEmpty()) return
        /**
         * A 5 s DNS TTL becomes 30 000 ms under the defaults, and 0 s also becomes 30 000 ms.
         */
        val ttl = (ttlSeconds * 1000L).coerceIn(minTtlMs, maxTtlMs)
        // Remove first so the entry moves to the newest insertion position.
        map.remove(ip)
        map[ip] = Entry(domain, nowMs + ttl)
        while (map.size > maxEntries) {
            val eldest = map.keys.iterator().next()
            map.remove(eldest)
        }
    }

    fun putAll(answers: List<DnsAnswer>, nowMs: Long) {
        // Holding the lock for the whole batch keeps other callers from seeing only part of it.
        // put re-enters the same monitor.
        synchronized(this) {
            for (a in answers) put(a.ip, a.name, a.ttlSeconds, nowMs)
        }
    }

    @Synchronized
    fun lookup(ip: IpAddr, nowMs: Long): String? {
        val e = map[ip] ?: return null
        // Expiry is checked only here. Stale entries stay until looked up or evicted, so size()
        // can count them.
        if (nowMs >= e.expiresAtMs) {
            map.remove(ip)
            return null
        }
        return e.domain
    }

    @Synchronized
    fun size(): Int = map.size

    @Synchronized
    fun clear() = map.clear()

    companion object {
        const val DEFAULT_MAX_ENTRIES: Int = 8192
        const val DEFAULT_MIN_TTL_MS: Long = 30_000L
        const val DEFAULT_MAX_TTL_MS: Long = 3_600_000L
    }
}
