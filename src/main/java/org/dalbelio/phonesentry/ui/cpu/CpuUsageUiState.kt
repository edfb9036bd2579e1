package org.dalbelio.phonesentry.ui.cpu

import org.dalbelio.phonesentry.model.cpu.AppCpuUsage

/**
 * Immutable snapshot the CPU-usage screen renders. Pure — no Android types.
 *
 * @param phase where the screen is in its flow.
 * @param rows per-app CPU rows.
 * @param sampledProcessCount how many processes the sample covered.
 * @param elapsedMillis wall time the two-snapshot sample took.
 * @param selectedIntervalMillis the interval the user picked for the next sample.
 * @param errorReason human-readable reason when [phase] is ERROR.
 */
data class CpuUsageUiState(
    val phase: CpuUsagePhase = CpuUsagePhase.IDLE,
    val rows: List<AppCpuUsage> = emptyList(),
    val sampledProcessCount: Int = 0,
    val elapsedMillis: Long = 0L,
    val selectedIntervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    val errorReason: String? = null,
) {
    /** True while a sample is being taken. */
    val isSampling: Boolean get() = phase == CpuUsagePhase.SAMPLING

    /**
     * The 1500 ms default is one of the presets, so the initial selection matches an offered
     * option; keep the two in step when editing either.
     */
    companion object {
        /** Default sampling interval. */
        const val DEFAULT_INTERVAL_MILLIS: Long = 1_500L

        /** Interval presets the screen offers. */
        val INTERVAL_OPTIONS_MILLIS: List<Long> = listOf(1_000L, 1_500L, 3_000L)
    }
}
