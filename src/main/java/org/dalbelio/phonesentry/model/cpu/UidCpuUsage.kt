package org.dalbelio.phonesentry.model.cpu

/**
 * Aggregated CPU usage for one UID.
 */
data class UidCpuUsage(
    val uid: Int,
    /** CPU usage of this UID, in percent. */
    val cpuPercent: Double,
    /** Jiffies spent by every pid mapped to [uid]. */
    val jiffiesDelta: Long,
    /** How many processes contributed to the aggregate. */
    val processCount: Int,
    /** A process name standing in for the UID, for display. */
    val representativeName: String,
)
