package org.dalbelio.phonesentry.advisor.runtime

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.dalbelio.phonesentry.advisor.InferenceSeam
import org.dalbelio.phonesentry.data.AdvisoryDao
import org.dalbelio.phonesentry.data.AdvisoryEntity
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.model.clampAdvisory

/**
 * The advisor batch job engine. Runs the [InferenceSeam] over the given items, persists results
 * through the [AdvisoryDao], honours the [guard], throttles between items, publishes progress,
 * and records an analytics summary.
 *
 * The job does not assume a package set; the caller chooses the items.
 * Cancellation is cooperative via the coroutine `isActive` check + the injected [guard].
 */
class AdvisorBatchJob(
    private val seam: InferenceSeam,
    private val advisoryDao: AdvisoryDao,
    private val analytics: AnalyticsRecorder,
    private val guard: () -> RunGuard.Decision,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Progress(
        val running: Boolean = false,
        val done: Int = 0,
        val total: Int = 0,
        /** Items where the clamped advisor verdict is above the heuristic tier. */
        val raised: Int = 0,
        val stoppedReason: String? = null, // "guard" | "cancelled"
    )

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    /**
     * Run [items]. Stops early on guard block or cancellation. [throttleMs] is the
     * inter-item pause. Returns the terminal [Progress].
     */
    suspend fun run(items: List<AdvisorItem>, throttleMs: Long = DEFAULT_THROTTLE_MS): Progress {
        _progress.value = Progress(running = true, total = items.size)
        var done = 0
        var raised = 0
        var stopped: String? = null

        try {
            for (item in items) {
                // Checked only between items. Cancellation during advise or delay throws instead,
                // so stopped stays unset and only the finally block runs.
                if (!coroutineContext.isActive) {
                    stopped = "cancelled"
                    break
                }
                // Re-evaluated before every item, so conditions that worsen mid-run stop the
                // remaining items; results already stored stay.
                if (!guard().canProceed) {
                    stopped = "guard"
                    break
                }
                val advisory = seam.advise(item.facts, item.heuristic)
                // A null advisory is neither stored nor counted as raised, but the item still
                // counts as done.
                if (advisory != null) {
                    val final = clampAdvisory(item.heuristic, advisory.aiVerdict)
                    // Relies on tier ordinals ascending with risk; clamping runs first, so only a
                    // clamped verdict above the heuristic tier counts.
                    if (final.tier.ordinal > item.heuristic.tier.ordinal) raised++
                    // A failed cache write does not stop the batch.
                    runCatching {
                        advisoryDao.upsert(
                            AdvisoryEntity(
                                item.facts.packageName,
                                advisory.modelId,
                                advisory.aiVerdict.tier.name,
                                advisory.confidence,
                                advisory.rationale,
                                clock(),
                            ),
                        )
                    }
                }
                done++
                _progress.value = Progress(running = true, done = done, total = items.size, raised = raised)
                // No pause after the last item, and a zero or negative throttleMs skips pausing: 5
                // items at 400 ms give 4 pauses, 1.6 s in all.
                if (done < items.size && throttleMs > 0) delay(throttleMs)
            }
        } finally {
            // Runs even when advise throws or the job is cancelled, recording the counts reached
            // so far.
            analytics.advisorBatchRun(done, raised)
        }

        val final = Progress(running = false, done = done, total = items.size, raised = raised, stoppedReason = stopped)
        _progress.value = final
        return final
    }

    companion object {
        const val DEFAULT_THROTTLE_MS = 400L
    }
}
