/*
 * Stands in for an inference engine by exposing an availability flow fixed at false and answering
 * every advise call with null, whatever facts or heuristic verdict it gets.
 */
package org.dalbelio.phonesentry.advisor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict

/**
 * Inference seam that is never available and always returns no advisory.
 */
class NullInferenceSeam : InferenceSeam {
    /**
     * Nothing here ever writes this flow, so collectors of isAvailable only ever see false.
     */
    private val _available = MutableStateFlow(false)
    override val isAvailable: StateFlow<Boolean> = _available.asStateFlow()

    override suspend fun advise(facts: PackageFacts, heuristic: RiskVerdict): Advisory? = null
}
