package org.dalbelio.phonesentry.safety

import java.util.UUID
import org.dalbelio.phonesentry.data.RollbackDao
import org.dalbelio.phonesentry.model.DisableSafetyGuard
import org.dalbelio.phonesentry.privileged.DenylistedPackageException
import org.dalbelio.phonesentry.privileged.PrivilegedEnabledReading
import org.dalbelio.phonesentry.privileged.PrivilegedPackageMutator

/** Stages package disables with a saved rollback record, then confirms or reverts them. */
class StagedDisableEngine private constructor(
    private val enabledStateSource: EnabledStateSource,
    private val mutator: PrivilegedPackageMutator,
    private val dao: RollbackDao,
    private val exporter: RollbackScriptExporter,
    private val privilegeAvailable: () -> Boolean,
    private val options: ApplyOptions,
    private val clock: () -> Long,
    private val idGenerator: () -> String,
    private val onMutatorRefused: (String) -> Unit,
) {
    /**
     * Capture first, persist, then mutate. Refuses any protected package before a single
     * disable runs.
     */
    suspend fun apply(plan: StagedDisablePlan): ApplyOutcome {
        if (!privilegeAvailable()) return ApplyOutcome.BlockedNoPrivilege

        // Checked before any ID is made or row written, so a refused plan leaves no trace. Only
        // the first protected package is reported.
        plan.items.firstOrNull { DisableSafetyGuard.mustRefuse(it.packageName) }?.let { bad ->
            onMutatorRefused(DisableSafetyGuard.refusalReason(bad.packageName).orEmpty())
            return ApplyOutcome.Failed(null, "Plan contained a protected package and was refused.")
        }

        val manifestId = idGenerator()
        val now = clock()

        // Phase 1: capture. A single unreadable package aborts before anything is disabled.
        val priorStates: MutableMap<String, PrivilegedEnabledReading> = LinkedHashMap()
        // Every package is read before anything is disabled. LinkedHashMap keeps plan order, and a
        // package listed twice ends up as one entry.
        for (item in plan.items) priorStates[item.packageName] = enabledStateSource.read(item.packageName)
        val capture = RollbackRecord.capture(plan = plan, readings = priorStates, manifestId = manifestId, nowEpochMs = now)
        if (capture is RollbackRecord.CaptureResult.Incomplete) {
            return ApplyOutcome.CaptureIncomplete(capture.failures)
        }
        // Only the Ready case reaches this line, because Incomplete returned above.
        val manifest = (capture as RollbackRecord.CaptureResult.Ready).manifest
        // For example, now = 1_000_000 with confirmationDeadlineMs = 300_000 gives a deadline of
        // 1_300_000.
        val deadline = now + options.confirmationDeadlineMs
        val (operation, changes) = RollbackRecord.toEntities(manifest, plan, ManifestState.STAGED, deadline, now)

        // Phase 2: persist the rollback record; nothing is disabled if this fails.
        if (runCatching { dao.createOperation(operation, changes) }.isFailure) {
            return ApplyOutcome.Failed(manifestId, "Could not save the rollback record; nothing was changed.")
        }
        // Export errors are swallowed, so a failed script export never stops the apply.
        if (options.exportRollbackScript) runCatching { exporter.export(manifest) }
        setState(manifestId, ManifestState.STAGED, StagedDisableEvent.APPLY)

        // Phase 3: mutate in small batches; a single failure does not undo the prior rollback write.
        val applied = ArrayList<String>()
        val errors = ArrayList<String>()
        // chunked throws on a size of zero or less, hence the floor of 1. For example, 5 changes
        // with batchSize 2 run as batches of 2, 2 and 1.
        for (batch in manifest.changes.chunked(options.batchSize.coerceAtLeast(1))) {
            for (change in batch) {
                val result = runCatching {
                    mutator.setApplicationEnabled(change.packageName, change.targetEnabledSetting)
                }
                if (result.isSuccess) {
                    applied.add(change.packageName)
                    // If this write fails, the package stays disabled while its row may not show
                    // it as applied.
                    runCatching { dao.markApplied(manifestId, change.packageName, applied = true) }
                } else {
                    errors.add(change.packageName)
                    (result.exceptionOrNull() as? DenylistedPackageException)?.let { onMutatorRefused(it.reason) }
                }
            }
        }

        if (applied.isEmpty()) {
            // The start state is given as APPLYING instead of being read back. This relies on the
            // APPLY event at staging having moved the record there.
            setState(manifestId, ManifestState.APPLYING, StagedDisableEvent.APPLY_FAILED)
            return ApplyOutcome.Failed(manifestId, "No package could be disabled; nothing was left changed.")
        }
        setState(manifestId, ManifestState.APPLYING, StagedDisableEvent.APPLY_COMPLETE)
        return ApplyOutcome.Applied(manifestId, applied, errors)
    }

    /** User accepted the new state. */
    suspend fun confirm(manifestId: String): Boolean =
        setState(manifestId, StagedDisableEvent.CONFIRM)

    /** Restore each package to the prior EnabledSetting from its stored change row. */
    suspend fun rollback(manifestId: String): RollbackOutcome {
        // A missing manifest is reported as NotFound even when privilege is unavailable.
        val operation = runCatching { dao.operation(manifestId) }.getOrNull() ?: return RollbackOutcome.NotFound
        if (!privilegeAvailable()) return RollbackOutcome.BlockedNoPrivilege

        val applied = ArrayList<String>()
        val errors = ArrayList<String>()
        // If the change rows cannot be read, the failure is thrown before anything is restored or
        // the state moves.
        for (change in dao.changes(manifestId)) {
            val restored = runCatching {
                mutator.setApplicationEnabled(change.packageName, change.priorEnabledSetting)
            }
            if (restored.isSuccess) {
                applied.add(change.packageName)
                // applied = false marks the row as back at its prior setting.
                runCatching { dao.markApplied(manifestId, change.packageName, applied = false) }
            } else {
                errors.add(change.packageName)
            }
        }
        // The state moves on ROLLBACK even when some packages failed to restore. Those packages
        // are listed in errors.
        setState(operation.manifestId, StagedDisableEvent.ROLLBACK)
        return RollbackOutcome.Reverted(manifestId, applied, errors)
    }

    /** What the watchdog should do for the active operation. */
    suspend fun watchdogDecision(): RollbackWatchdog.Decision {
        val operation = runCatching { dao.activeOperation() }.getOrNull() ?: return RollbackWatchdog.Decision.None
        // An unknown stored state name yields no decision instead of an exception.
        val state = parseState(operation.state) ?: return RollbackWatchdog.Decision.None
        val summary = RollbackWatchdog.OperationSummary(
            manifestId = operation.manifestId,
            state = state,
            confirmDeadlineAt = operation.confirmDeadlineAt,
        )
        return RollbackWatchdog.evaluate(summary, clock())
    }

    suspend fun snapshot(manifestId: String): OperationSnapshot? {
        val operation = runCatching { dao.operation(manifestId) }.getOrNull() ?: return null
        val state = parseState(operation.state) ?: return null
        val changes = runCatching { dao.changes(manifestId) }.getOrDefault(emptyList()).map {
            ChangeView(packageName = it.packageName, tier = it.tier, applied = it.applied)
        }
        return OperationSnapshot(
            manifestId = operation.manifestId,
            state = state,
            confirmDeadlineAt = operation.confirmDeadlineAt,
            items = changes,
        )
    }

    suspend fun activeSnapshot(): OperationSnapshot? {
        val active = runCatching { dao.activeOperation() }.getOrNull() ?: return null
        return snapshot(active.manifestId)
    }

    private suspend fun setState(manifestId: String, from: ManifestState, event: StagedDisableEvent): Boolean {
        val transition = StagedDisableStateMachine.transition(from, event)
        // An illegal transition writes nothing and returns false.
        if (transition !is TransitionResult.Moved) return false
        // A failed state write returns false.
        return runCatching { dao.updateState(manifestId, transition.next.name, clock()) }.isSuccess
    }

    private suspend fun setState(manifestId: String, event: StagedDisableEvent): Boolean {
        val operation = runCatching { dao.operation(manifestId) }.getOrNull() ?: return false
        val from = parseState(operation.state) ?: return false
        return setState(manifestId, from, event)
    }

    private fun parseState(name: String): ManifestState? =
        runCatching { ManifestState.valueOf(name) }.getOrNull()

    class Builder(
        private val enabledStateSource: EnabledStateSource,
        private val mutator: PrivilegedPackageMutator,
        private val dao: RollbackDao,
        private val exporter: RollbackScriptExporter,
    ) {
        // By default privilege is assumed to be available.
        var privilegeAvailable: () -> Boolean = { true }
        var options: ApplyOptions = ApplyOptions.default()
        var clock: () -> Long = { System.currentTimeMillis() }
        var idGenerator: () -> String = { UUID.randomUUID().toString() }
        var onMutatorRefused: (String) -> Unit = {}

        fun build(): StagedDisableEngine = StagedDisableEngine(
            enabledStateSource, mutator, dao, exporter, privilegeAvailable,
            options, clock, idGenerator, onMutatorRefused,
        )
    }
}
