package org.dalbelio.phonesentry.safety

/** Events that drive the staged-disable lifecycle. */
enum class StagedDisableEvent {
    /**
     * Only APPLY leaves STAGED. ROLLBACK is accepted from APPLYING and PENDING_CONFIRMATION.
     */
    APPLY,
    APPLY_COMPLETE,
    APPLY_FAILED,
    CONFIRM,
    ROLLBACK,
}
