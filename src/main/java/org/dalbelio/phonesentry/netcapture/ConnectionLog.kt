package org.dalbelio.phonesentry.netcapture

import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thread-safe bounded ring buffer of [ConnectionLogEntry] plus live session counters.
 *
 * • Exposes [entries] as a [StateFlow] for observers.
 * • [record] is synchronised — the ArrayDeque is never accessed from two threads simultaneously.
 */
class ConnectionLog(private val capacity: Int = DEFAULT_CAPACITY) {

    private val seqGen = AtomicLong(0L)
    private val buffer = ArrayDeque<ConnectionLogEntry>(capacity)
    private val _entries = MutableStateFlow<List<ConnectionLogEntry>>(emptyList())
    val entries: StateFlow<List<ConnectionLogEntry>> = _entries.asStateFlow()

    /** Blocked-since-session counter. */
    private val _blockedCount = MutableStateFlow(0L)
    val blockedCount: StateFlow<Long> = _blockedCount.asStateFlow()

    private val _allowedCount = MutableStateFlow(0L)
    val allowedCount: StateFlow<Long> = _allowedCount.asStateFlow()

    /**
     * Append one entry and evict the oldest if over capacity.
     * The flow emits the full list in newest-first order so the UI doesn't need to reverse.
     */
    @Synchronized
    fun record(
        atMs: Long,
        uid: Int,
        packageName: String?,
        proto: Int,
        domain: String?,
        remote: String,
        port: Int,
        verdict: LogVerdict,
    ) {
        // The sequence number is taken inside the lock, so buffer order always matches seq order.
        val entry = ConnectionLogEntry(
            seq = seqGen.incrementAndGet(),
            atMs = atMs,
            uid = uid,
            packageName = packageName,
            proto = proto,
            domain = domain,
            remote = remote,
            port = port,
            verdict = verdict,
        )
        // Evicting before appending keeps the size at most capacity. With 500, the 501st record
        // drops seq 1. Capacity must be at least 1, or removeFirst runs on an empty deque and
        // throws.
        if (buffer.size >= capacity) buffer.removeFirst()
        buffer.addLast(entry)

        // Any verdict other than ALLOWED counts as blocked.
        if (verdict == LogVerdict.ALLOWED) _allowedCount.value += 1
        else _blockedCount.value += 1

        // Newest first
        _entries.value = buffer.toList().asReversed()
    }

    /**
     * Only the entries are emptied. The counters and the sequence keep running.
     */
    @Synchronized
    fun clear() {
        buffer.clear()
        _entries.value = emptyList()
    }

    /** Snapshot of current allowed/blocked totals. */
    fun sessionCounts(): Pair<Long, Long> = _allowedCount.value to _blockedCount.value

    private companion object {
        const val DEFAULT_CAPACITY = 500
    }
}
