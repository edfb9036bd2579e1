/*
 * Turns a staged disable plan and per-package prior enabled-setting readings into a pending
 * manifest, and converts manifests to and from stored operation and change rows. Call capture
 * first, because only its Ready result carries a manifest that toEntities can store. toManifest
 * rebuilds a manifest from stored rows. The object holds no state between calls.
 */
package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.data.PendingChangeEntity
import org.dalbelio.phonesentry.data.PendingOperationEntity
import org.dalbelio.phonesentry.model.PendingChange
import org.dalbelio.phonesentry.model.PendingManifest
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.privileged.PrivilegedEnabledReading

/**
 * Rollback records the **prior-state delta**, not a full snapshot: for each
 * package an operation will change, the enabled-setting value it had
 * immediately before the change.
 */
object RollbackRecord {

    data class CaptureFailure(val packageName: String, val reason: String)

    sealed interface CaptureResult {
        data class Ready(val manifest: PendingManifest) : CaptureResult

        /** Some prior readings could not be obtained. */
        data class Incomplete(val failures: List<CaptureFailure>) : CaptureResult
    }

    /**
     * Builds the manifest delta for [plan] from captured [readings]. Returns
     * [CaptureResult.Ready] only when every package in the plan has a trustworthy
     * prior reading; otherwise the result is [CaptureResult.Incomplete].
     */
    fun capture(
        plan: StagedDisablePlan,
        readings: Map<String, PrivilegedEnabledReading>,
        manifestId: String,
        nowEpochMs: Long,
    ): CaptureResult {
        // Every plan item is checked before deciding, so an Incomplete result lists each failing
        // package, not just the first one.
        val failures = mutableListOf<CaptureFailure>()
        val changes = mutableListOf<PendingChange>()
        for (item in plan.items) {
            val reading = readings[item.packageName]
            when {
                // A package with no entry in the readings map counts as a failure; readings for
                // packages outside the plan are ignored.
                reading == null ->
                    failures += CaptureFailure(item.packageName, "no prior reading captured")

                !reading.trustworthy ->
                    failures += CaptureFailure(item.packageName, "prior reading not trustworthy")

                else -> changes += PendingChange(
                    packageName = item.packageName,
                    priorEnabledSetting = reading.rawSetting,
                    targetEnabledSetting = item.targetEnabledSetting,
                )
            }
        }
        // One failure discards all changes. For example, a three-package plan with one
        // untrustworthy reading yields Incomplete with one failure and no manifest.
        return if (failures.isNotEmpty()) {
            CaptureResult.Incomplete(failures)
        } else {
            // Changes keep the plan's item order.
            CaptureResult.Ready(PendingManifest(manifestId, nowEpochMs, changes))
        }
    }

    fun toEntities(
        manifest: PendingManifest,
        plan: StagedDisablePlan,
        state: ManifestState,
        confirmDeadlineAt: Long,
        nowEpochMs: Long,
    ): Pair<PendingOperationEntity, List<PendingChangeEntity>> {
        // If a package appears twice in the plan, associate keeps the tier of the later item.
        val tierByPackage = plan.items.associate { it.packageName to it.tier }
        val operation = PendingOperationEntity(
            manifestId = manifest.manifestId,
            createdAt = manifest.createdAtEpochMs,
            state = state.name,
            confirmDeadlineAt = confirmDeadlineAt,
            updatedAt = nowEpochMs,
        )
        // Each change row starts with applied set to false.
        val changes = manifest.changes.map {
            PendingChangeEntity(
                manifestId = manifest.manifestId,
                packageName = it.packageName,
                priorEnabledSetting = it.priorEnabledSetting,
                targetEnabledSetting = it.targetEnabledSetting,
                applied = false,
                tier = (tierByPackage[it.packageName] ?: RiskTier.CAUTION).name,
            )
        }
        return operation to changes
    }

    fun toManifest(
        operation: PendingOperationEntity,
        changes: List<PendingChangeEntity>,
    ): PendingManifest = PendingManifest(
        manifestId = operation.manifestId,
        createdAtEpochMs = operation.createdAt,
        changes = changes.sortedBy { it.packageName }.map {
            PendingChange(it.packageName, it.priorEnabledSetting, it.targetEnabledSetting)
        },
    )
}
