package org.dalbelio.phonesentry.model.cpu

import java.util.Locale

/** Pure formatting helpers for the CPU bar chart; no Android dependencies. */
object CpuUsageFormatter {

    /** Compact percent label, e.g. `12%`, `7.5%`, `<0.1%`. [cpuPercent] is clamped to 0..100 first. */
    fun formatPercent(cpuPercent: Double): String {
        val clamped = cpuPercent.coerceIn(0.0, 100.0)
        return when {
            // Anything under 0.05 would print as 0.0% with one decimal, so it shows as <0.1%
            // instead.
            clamped < NEGLIGIBLE_BELOW -> "<0.1%"
            // Below 10 one decimal is kept, so 7.46 gives 7.5%, while 12.4 gives 12%. Locale.ROOT
            // keeps a dot separator.
            clamped < ONE_DECIMAL_BELOW -> "%.1f%%".format(Locale.ROOT, clamped)
            else -> "%.0f%%".format(Locale.ROOT, clamped)
        }
    }

    /** Bar fill fraction in 0f..1f for a clamped CPU percent. */
    fun barFraction(cpuPercent: Double): Float =
        (cpuPercent / 100.0).coerceIn(0.0, 1.0).toFloat()

    private const val NEGLIGIBLE_BELOW: Double = 0.05
    private const val ONE_DECIMAL_BELOW: Double = 10.0
}
