package org.dalbelio.phonesentry.model

/**
 * Negative readings become 0 and anything above 100 becomes 100.
 */
private fun Int.clamp() = coerceIn(0, 100)

// Per-package weights for the utility score. Sum is 100 so the score stays on the 0..100
// axis without further scaling.
private const val W_RECENCY = 45
private const val W_ENGAGEMENT = 20
private const val W_BACKGROUND = 20
/**
 * For example, recency 100 with every other component 0 gives 100*45/100 = 45.
 */
private const val W_REACH = 15

/**
 * Pure: map a usage reading to a 0..100 utility score (100 = a real, valued role). Each
 * component is clamped to 0..100; recency carries the largest weight.
 */
fun utilityScore(signals: UsageSignals): Int =
    (signals.recency.clamp() * W_RECENCY +
        signals.engagement.clamp() * W_ENGAGEMENT +
        signals.background.clamp() * W_BACKGROUND +
        signals.reach.clamp() * W_REACH) / 100

/**
 * Pure: combine the sampled resource-cost signals into a [CostScore], the average of the
 * present components. Any single signal over its own cap saturates only that one component,
 * never the whole score. Returns [CostScore.Unavailable] if not attributable or if every
 * signal is null.
 */
fun costScore(signals: CostSignals): CostScore {
    if (!signals.attributable) return CostScore.Unavailable
    val components = listOfNotNull(
        signals.cpuMs?.let { minOf(it / 1_000L, 100L).toInt() },   // 1 point per second of CPU
        signals.wakeups?.let { minOf(it / 10, 100) },              // 1 point per 10 wakeups
        signals.alarms?.let { minOf(it / 5, 100) },                // 1 point per 5 alarms
        signals.jobs?.let { minOf(it / 5, 100) },                  // 1 point per 5 jobs
        signals.bytes?.let { minOf(it / (1024 * 1024), 100L).toInt() }, // 1 point per MiB
    )
    if (components.isEmpty()) return CostScore.Unavailable
    // Integer division truncates, so components 100 and 1 average to 101/2 = 50.
    return CostScore.Value((components.sum() / components.size).clamp())
}

/**
 * The whole authorisation rule for a disable: the package must score exactly zero on
 * utility (no real, valued role observed) AND must be observed doing real work (cost > 0).
 * Exact equality, not a low threshold — "near zero" is not zero, and a missing
 * (Unavailable) cost can never count as "observed to be a cost".
 */
fun scoreAuthorisesDisable(utility: Int, cost: CostScore): Boolean {
    // Unavailable refuses the disable whatever the utility score is.
    if (cost !is CostScore.Value) return false
    return utility == 0 && cost.score > 0
}
