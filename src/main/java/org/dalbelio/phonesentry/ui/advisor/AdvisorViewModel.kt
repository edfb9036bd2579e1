/*
 * Holds the advisor section's state for one shown package and publishes it as an AdvisoryUiState
 * flow. prepare records the current package, resets to Idle and loads any stored advisory in the
 * background. getOpinion shows Running, asks the advisor, stores the result and publishes Ready or
 * Unavailable. Results are published only while their package still equals the one last passed to
 * prepare, so prepare must run first.
 */
package org.dalbelio.phonesentry.ui.advisor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.advisor.InferenceSeam
import org.dalbelio.phonesentry.data.AdvisoryDao
import org.dalbelio.phonesentry.data.AdvisoryEntity
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.model.clampAdvisory

/**
 * Backs the AI / advisor section of a package's report. Reads a cached, clamped advisory when
 * the report opens; runs an on-demand opinion. The heuristic verdict is shown
 * separately and never replaced — the model can only raise the tier.
 */
class AdvisorViewModel(
    private val advisor: InferenceSeam,
    private val advisoryDao: AdvisoryDao,
    private val analytics: AnalyticsRecorder,
) : ViewModel() {

    /**
     * Passes the advisor's own availability flow through unchanged.
     */
    val available: StateFlow<Boolean> = advisor.isAvailable

    private val _opinion = MutableStateFlow<AdvisoryUiState>(AdvisoryUiState.Idle)
    val opinion: StateFlow<AdvisoryUiState> = _opinion.asStateFlow()

    /**
     * The package whose state _opinion shows; only prepare sets it, and getOpinion results are
     * published only when their package matches it.
     */
    private var currentPackage: String? = null

    /** Called when a package is shown — load any cached advisory for it. */
    fun prepare(row: PackageRow?) {
        if (row == null) {
            currentPackage = null
            _opinion.value = AdvisoryUiState.Idle
            return
        }
        // Showing the same package again keeps its current state, so a Running or Ready opinion is
        // not reset.
        if (row.packageName == currentPackage) return
        currentPackage = row.packageName
        _opinion.value = AdvisoryUiState.Idle
        viewModelScope.launch {
            // A failed read or a missing entry leaves the state Idle.
            val cached = runCatching { advisoryDao.get(row.packageName) }.getOrNull() ?: return@launch
            // The stored tier is clamped again against the row's current heuristic tier.
            _opinion.value = cached.toReady(row.tier)
        }
    }

    /** Run a fresh on-demand opinion for the shown package. */
    fun getOpinion(row: PackageRow) {
        analytics.aiOpinionRequested()
        _opinion.value = AdvisoryUiState.Running
        viewModelScope.launch {
            // A null advisory means no opinion could be produced.
            val advisory = advisor.advise(row.facts, row.verdict)
            // A result for a package that is no longer shown leaves the shown package's state alone.
            if (advisory == null) {
                if (row.packageName == currentPackage) _opinion.value = AdvisoryUiState.Unavailable
                analytics.aiOpinionResult("unavailable")
                return@launch
            }
            val clamped = clampAdvisory(row.verdict, advisory.aiVerdict)
            // When clamping keeps the heuristic tier, the ordinals are equal and raised is false.
            val raised = clamped.tier.ordinal > row.verdict.tier.ordinal
            // A storage failure is swallowed, and the fresh opinion is still shown.
            runCatching {
                advisoryDao.upsert(
                    AdvisoryEntity(
                        packageName = row.packageName,
                        modelId = advisory.modelId,
                        aiTier = advisory.aiVerdict.tier.name,
                        confidence = advisory.confidence,
                        rationale = advisory.rationale,
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
            // aiTier keeps the model's own tier, while clampedTier is the one the section
            // displays.
            if (row.packageName == currentPackage) _opinion.value = AdvisoryUiState.Ready(
                aiTier = advisory.aiVerdict.tier,
                confidence = advisory.confidence,
                rationale = advisory.rationale,
                heuristicTier = row.verdict.tier,
                clampedTier = clamped.tier,
            )
            analytics.aiOpinionResult(outcome = "ok", raised = raised)
        }
    }

    private fun AdvisoryEntity.toReady(heuristicTier: RiskTier): AdvisoryUiState.Ready {
        // A stored tier name that no longer matches an enum constant falls back to CAUTION.
        val storedAi = runCatching { RiskTier.valueOf(aiTier) }.getOrDefault(RiskTier.CAUTION)
        // The higher ordinal wins, so the stored tier can only raise the heuristic tier. For
        // example, stored ordinal 3 over heuristic 1 gives the stored tier, and equal ordinals
        // give the heuristic tier.
        val clamped = if (storedAi.ordinal > heuristicTier.ordinal) storedAi else heuristicTier
        return AdvisoryUiState.Ready(
            aiTier = storedAi,
            confidence = confidence,
            rationale = rationale,
            heuristicTier = heuristicTier,
            clampedTier = clamped,
        )
    }

    companion object {
        fun factory(
            advisor: InferenceSeam,
            advisoryDao: AdvisoryDao,
            analytics: AnalyticsRecorder,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because every requested class gets an AdvisorViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AdvisorViewModel(advisor, advisoryDao, analytics) as T
        }
    }
}
