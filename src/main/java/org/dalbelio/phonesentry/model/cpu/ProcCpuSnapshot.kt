package org.dalbelio.phonesentry.model.cpu

/**
 * Per-process CPU-time samples taken at one instant.
 */
data class ProcCpuSnapshot(
    /** Clock ticks per second used to interpret the sampled jiffies. */
    val clockTicksPerSecond: Long,
    /** Number of online CPUs. */
    val onlineCpuCount: Int,
    val samples: List<ProcCpuSample>,
) {
    /** Per-pid lookup, built once on first access. */
    val byPid: Map<Int, ProcCpuSample> by lazy(LazyThreadSafetyMode.NONE) {
        // If two samples share a pid, the later one in samples wins.
        samples.associateBy { it.pid }
    }

    /**
     * Clock ticks and CPU count are zero here, so divisions by them need a guard.
     */
    companion object {
        /** Snapshot with no samples. */
        val EMPTY = ProcCpuSnapshot(
            clockTicksPerSecond = 0L,
            onlineCpuCount = 0,
            samples = emptyList(),
        )
    }
}
