/*
 * Abstracts model inference: availability is observable state, and advise may return null instead
 * of an Advisory.
 */
package org.dalbelio.phonesentry.advisor

import kotlinx.coroutines.flow.StateFlow

import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict

interface InferenceSeam {
    val isAvailable: StateFlow<Boolean>
    suspend fun advise(facts: PackageFacts, heuristic: RiskVerdict): Advisory?
}
