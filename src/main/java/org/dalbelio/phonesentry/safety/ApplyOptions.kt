/*
 * Holds per-apply settings: a mutable Builder with defaults produces immutable ApplyOptions, and a
 * separate check marks NEVER-tier verdicts as needing typed confirmation.
 */
package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.model.RiskVerdict

/** Tunable knobs for one apply operation. */
class ApplyOptions private constructor(
    val batchSize: Int,
    val confirmationDeadlineMs: Long,
    val exportRollbackScript: Boolean,
    val requireTypedConfirmation: Boolean,
) {
    class Builder {
        var batchSize: Int = 5
        /**
         * 1_800_000 ms is 30 minutes.
         */
        var confirmationDeadlineMs: Long = 1_800_000L
        var exportRollbackScript: Boolean = true
        var requireTypedConfirmation: Boolean = true

        /**
         * Copies the Builder's current values, so later Builder edits leave built options
         * unchanged.
         */
        fun build() = ApplyOptions(
            batchSize, confirmationDeadlineMs, exportRollbackScript, requireTypedConfirmation
        )
    }

    companion object {
        fun default() = Builder().build()
    }
}

/** Only NEVER-tier verdicts require a typed confirmation. */
fun requiresTypedConfirmation(verdict: RiskVerdict): Boolean = verdict.tier == RiskTier.NEVER
