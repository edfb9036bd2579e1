package org.dalbelio.phonesentry.safety

/** The outcome of validating a plan: either approved or rejected outright. */
sealed interface PlanResult {
    /** The plan passed validation. */
    data class Approved(val plan: StagedDisablePlan) : PlanResult

    /** The plan is refused. */
    data class Rejected(val rejection: PlanRejection) : PlanResult
}
