package org.dalbelio.phonesentry.ui.cpu

import java.util.Locale

/**
 * Shared presentation strings for the CPU usage screen, kept pure (no Compose,
 * no Android).
 */
internal object CpuUsageContent {
    // Screen headers.
    const val TITLE = "CPU usage by app"
    const val SUBTITLE =
        "Live per-app CPU, sampled from /proc at the shell user (uid 2000) via Shizuku. " +
            "Percentages are the change between two snapshots over the sampling interval — not a " +
            "cumulative battery figure."
    const val INTERVAL_CARD_TITLE = "Sampling interval"
    const val INTERVAL_NOTE =
        "Two /proc snapshots are compared over this interval. A longer interval smooths bursts; " +
            "a shorter one is more responsive."
    const val SAMPLE_ACTION = "Take a live sample"
    const val SAMPLING_LABEL = "Sampling…"
    const val RESULT_CARD_TITLE = "Per-app CPU"
    const val RESAMPLE_ACTION = "Sample again"

    // Shared-uid note — several apps can share one uid, so this is the
    // honest caveat attached to a row.
    const val SHARED_UID_NOTE = "shared user ID — CPU is for all its apps together"

    // Shizuku-missing state (real limitation, no numbers).
    const val NEEDS_SHIZUKU_HEADLINE = "Needs Shizuku"
    const val NEEDS_SHIZUKU_DETAIL =
        "Per-app CPU for other apps needs the shell user (uid 2000). A normal app can only see " +
            "its own process, so without Shizuku running there is nothing accurate to show here. " +
            "This is a real limitation, not a temporary error — no numbers are shown rather than fake ones."
    /**
     * Also the label of the Shizuku-missing state's button, so editing it changes that button too.
     */
    const val NEEDS_SHIZUKU_ACTION = "Open Shizuku status"

    // Empty / error.
    const val EMPTY_HEADLINE = "No measurable CPU use"
    const val EMPTY_DETAIL =
        "No app used measurable CPU over the interval. Take another sample, or lengthen the interval."
    const val ERROR_HEADLINE = "Sample failed"

    /** Human label for a sampling interval, e.g. `1.5s` / `3s`. */
    fun intervalLabel(intervalMillis: Long): String {
        // Dividing by 1000.0 keeps the fraction: 1500 ms gives 1.5 and prints "1.5s", while 3000
        // ms gives 3.0 and the whole-second branch prints "3s".
        val seconds = intervalMillis / 1000.0
        // Avoid a trailing ".0" on whole-second intervals.
        return if (seconds == seconds.toLong().toDouble()) {
            "${seconds.toLong()}s"
        } else {
            "${seconds}s"
        }
    }

    /** One-line summary of a sample, shown above the rows. Pure. */
    fun sampleSummary(processCount: Int, elapsedMillis: Long): String {
        // Locale.ROOT keeps a dot as the decimal separator on every device; 1234 ms formats as
        // "1.2", giving "N processes sampled over 1.2s".
        val seconds = String.format(Locale.ROOT, "%.1f", elapsedMillis / 1000.0)
        return "$processCount processes sampled over ${seconds}s"
    }
}
