package org.dalbelio.phonesentry.model.cpu

/**
 * Derives per-uid CPU usage percent from two [ProcCpuSnapshot]s plus the wall-clock interval
 * between them. Pure function: no Android dependencies, directly unit-testable.
 *
 * ### Math
 *
 * For each process present in BOTH snapshots, with the same uid:
 * `deltaJiffies = later.jiffies - earlier.jiffies` (negative treated as 0)
 *
 * Per uid:
 * `cpuSeconds   = sum(deltaJiffies) / clockTicksPerSecond  // CPU-seconds consumed`
 * `wallSeconds  = elapsedMillis / 1000.0`
 * `threadFrac   = cpuSeconds / wallSeconds                 // in CPU-cores`
 * `cpuPercent   = threadFrac / onlineCpuCount * 100.0`
 *
 * Dividing by [ProcCpuSnapshot.onlineCpuCount] converts "seconds of CPU per second" into "share of
 * the host's total thread capacity", so 100% means every hardware thread is saturated by this uid.
 * The value is clamped to [0, 100].
 *
 * Processes present only in the later snapshot (fork/exec during the interval) or only in the
 * earlier one (exit) have no baseline and are skipped for this tick rather than counted as a full
 * interval of runtime.
 */
object CpuUsageCalculator {

    /**
     * @return one row per uid seen in both snapshots, in unspecified order. Empty if
     * [elapsedMillis] <= 0 or no overlapping process with a valid clock-tick rate exists.
     */
    fun computeUidUsage(
        earlier: ProcCpuSnapshot,
        later: ProcCpuSnapshot,
        elapsedMillis: Long,
    ): List<UidCpuUsage> {
        if (elapsedMillis <= 0L) return emptyList()
        // Jiffies cannot become seconds without a tick rate, so no rate in either snapshot means
        // no rows.
        val clockTicks = later.clockTicksPerSecond.takeIf { it > 0L }
            ?: earlier.clockTicksPerSecond.takeIf { it > 0L }
            ?: return emptyList()
        // An unknown CPU count falls back to 1 so the division stays finite. Multi-core hosts may
        // then read high until clamped.
        val onlineCpus = later.onlineCpuCount.takeIf { it > 0 }
            ?: earlier.onlineCpuCount.takeIf { it > 0 }
            ?: 1
        val elapsedSeconds = elapsedMillis / MILLIS_PER_SECOND

        val perUid = HashMap<Int, UidAccumulator>()
        for (current in later.samples) {
            val baseline = earlier.byPid[current.pid] ?: continue
            if (baseline.uid != current.uid) continue // PID reuse across uids, ignore
            // A counter that went backwards counts as no CPU used, never as negative time.
            val deltaJiffies = (current.jiffies - baseline.jiffies).coerceAtLeast(0L)
            perUid.getOrPut(current.uid) { UidAccumulator() }.apply {
                totalJiffies += deltaJiffies
                // Counts only processes present in both snapshots, not every process of the uid.
                processCount += 1
                considerName(current.name, deltaJiffies)
            }
        }

        // Example: 250 jiffies at 100 ticks/s is 2.5 CPU-seconds. Over 5 s that is 0.5 cores, and
        // on 4 CPUs it is 12.5%.
        return perUid.map { (uid, acc) ->
            val cpuSeconds = acc.totalJiffies.toDouble() / clockTicks
            val threadFraction = cpuSeconds / elapsedSeconds
            val rawPercent = threadFraction / onlineCpus * PERCENT
            UidCpuUsage(
                uid = uid,
                cpuPercent = rawPercent.coerceIn(0.0, PERCENT),
                jiffiesDelta = acc.totalJiffies,
                processCount = acc.processCount,
                representativeName = acc.busiestName,
            )
        }
    }

    private class UidAccumulator {
        var totalJiffies: Long = 0L
        var processCount: Int = 0

        // The process that accrued the most CPU this interval names the uid, rather than
        // simply the first one encountered.
        var busiestName: String = ""
        private var busiestDelta: Long = -1L

        fun considerName(name: String, delta: Long) {
            // Empty names never win. On equal deltas the earlier process keeps the name.
            if (name.isNotEmpty() && delta > busiestDelta) {
                busiestDelta = delta
                busiestName = name
            } else if (busiestName.isEmpty() && name.isNotEmpty()) {
                busiestName = name
            }
        }
    }

    private const val MILLIS_PER_SECOND: Double = 1000.0
    private const val PERCENT: Double = 100.0
}
