package org.dalbelio.phonesentry.model.cpu

/**
 * One process's CPU-time sample.
 *
 * A single UID can own many PIDs, so the sample keeps [uid] separate
 * from [pid] for grouping.
 */
data class ProcCpuSample(
    val pid: Int,
    val uid: Int,
    /** CPU time the process has consumed, in jiffies (clock ticks). */
    val jiffies: Long,
    /** Process name. */
    val name: String,
)
