package org.dalbelio.phonesentry.safety

/**
 * Result of a state transition attempt. A disallowed event is reported rather than silently
 * ignored.
 */
sealed interface TransitionResult {
    data class Moved(val next: ManifestState) : TransitionResult
    /**
     * Carries the rejected state and event so the caller can report exactly which step was
     * refused.
     */
    data class IllegalTransition(
        val from: ManifestState,
        val event: StagedDisableEvent,
    ) : TransitionResult
}
