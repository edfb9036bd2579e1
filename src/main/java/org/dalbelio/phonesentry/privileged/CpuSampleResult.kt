/*
 * Holds a CPU sample's outcome as one of three sealed cases, so an exhaustive when must handle
 * success, the need for Shizuku, and unavailability.
 */
package org.dalbelio.phonesentry.privileged

import org.dalbelio.phonesentry.model.cpu.UidCpuUsage

sealed interface CpuSampleResult {
    /**
     * Keeps the requested and elapsed intervals as separate fields, so a caller can compare them.
     */
    data class Success(
        val usages: List<UidCpuUsage>,
        val sampledProcessCount: Int,
        val requestedIntervalMillis: Long,
        val elapsedMillis: Long,
    ) : CpuSampleResult

    data object NeedsShizuku : CpuSampleResult

    data class Unavailable(
        val reason: String,
    ) : CpuSampleResult
}
