/*
 * Turns calls from across the app into analytics rows. Each public method picks a fixed event
 * name, usually a feature id, and a small string map, then hands them to the private record step.
 * That step stamps the row with the injected clock and this recorder's session id, and encodes the
 * map through encodeContext. It inserts the row from a coroutine on the supplied scope, so callers
 * return before the write happens and rows may land in any order. The session id, fixed at
 * construction, is the only state shared between calls.
 */
package org.dalbelio.phonesentry.data

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Records diagnostic events through [AnalyticsDao].
 *
 * Every method takes only typed arguments — counts, states, outcomes — and maps them onto
 * short fixed context keys. Writes are launched on the given [CoroutineScope]; a failed
 * insert is dropped silently.
 */
class AnalyticsRecorder(
    private val dao: AnalyticsDao,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Stable for the lifetime of this recorder. */
    val sessionId: String = UUID.randomUUID().toString()

    // This is the only public method that fills screenRoute. It leaves featureId null and passes
    // an empty map, so the row's contextJson is null.
    fun screenView(route: String) = record(EVENT_SCREEN_VIEW, route, null, emptyMap())

    /** A feature affordance click, identified by `feature`. */
    fun featureClick(feature: String, context: Map<String, String> = emptyMap()) =
        record(EVENT_FEATURE_CLICK, null, feature, context)

    // from and to are stored exactly as given; nothing here checks that they differ.
    fun privilegeStateChanged(from: String, to: String) =
        record(
            EVENT_PRIVILEGE_STATE,
            null,
            FEATURE_PRIVILEGE_STATE,
            mapOf(CTX_FROM to from, CTX_TO to to),
        )

    // The Boolean is stored as the text "true" or "false" under the granted key.
    fun privilegePermissionResult(granted: Boolean) =
        record(
            EVENT_PRIVILEGE_PERMISSION,
            null,
            FEATURE_PRIVILEGE_PERMISSION,
            mapOf(CTX_GRANTED to granted.toString()),
        )

    // All four update events share one feature id, so they can be grouped by it; outcome, state
    // and result strings are stored as the caller passes them.
    fun updateCheck(outcome: String) =
        record(EVENT_UPDATE_CHECK, null, FEATURE_UPDATE, mapOf(CTX_OUTCOME to outcome))

    fun updateDownload(state: String) =
        record(EVENT_UPDATE_DOWNLOAD, null, FEATURE_UPDATE, mapOf(CTX_STATE to state))

    fun updateVerification(result: String) =
        record(EVENT_UPDATE_VERIFICATION, null, FEATURE_UPDATE, mapOf(CTX_RESULT to result))

    fun updateInstallLaunched() =
        record(EVENT_UPDATE_INSTALL_LAUNCHED, null, FEATURE_UPDATE, emptyMap())

    // The count is written in decimal through toString, so a plan of 3 entries records count "3".
    fun disablePlanCreated(count: Int) =
        record(
            EVENT_DISABLE_PLAN_CREATED,
            null,
            FEATURE_DISABLE,
            mapOf(CTX_COUNT to count.toString()),
        )

    // Both counts go into one row, in insertion order with joinToString's default ", " separator:
    // 5 disabled and 2 failed encode as {"count":"5", "failed":"2"}.
    fun disableApplied(disabledCount: Int, failedCount: Int) =
        record(
            EVENT_DISABLE_APPLIED,
            null,
            FEATURE_DISABLE,
            mapOf(CTX_COUNT to disabledCount.toString(), CTX_FAILED to failedCount.toString()),
        )

    fun disableConfirmKept() =
        record(EVENT_DISABLE_CONFIRM_KEPT, null, FEATURE_DISABLE, emptyMap())

    // This reuses the count key, so restored, planned and disabled counts can only be told apart
    // by event name.
    fun disableRolledBack(restoredCount: Int) =
        record(
            EVENT_DISABLE_ROLLED_BACK,
            null,
            FEATURE_DISABLE,
            mapOf(CTX_COUNT to restoredCount.toString()),
        )

    // reason is caller text; quote escapes any backslash or double quote in it before storage.
    fun disableMutatorRefused(reason: String) =
        record(EVENT_DISABLE_MUTATOR_REFUSED, null, FEATURE_DISABLE, mapOf(CTX_REASON to reason))

    fun backupStarted(type: String) =
        record(EVENT_BACKUP_STARTED, null, FEATURE_BACKUP, mapOf(CTX_TYPE to type))

    // Started and completed rows share only the type string and session id; nothing here links one
    // start to its completion.
    fun backupCompleted(type: String, count: Int) =
        record(
            EVENT_BACKUP_COMPLETED,
            null,
            FEATURE_BACKUP,
            mapOf(CTX_TYPE to type, CTX_COUNT to count.toString()),
        )

    fun restoreStarted(type: String) =
        record(EVENT_RESTORE_STARTED, null, FEATURE_BACKUP, mapOf(CTX_TYPE to type))

    // inserted is stored under the same count key that backupCompleted uses.
    fun restoreCompleted(type: String, inserted: Int) =
        record(
            EVENT_RESTORE_COMPLETED,
            null,
            FEATURE_BACKUP,
            mapOf(CTX_TYPE to type, CTX_COUNT to inserted.toString()),
        )

    fun backupPermissionDenied(type: String) =
        record(EVENT_BACKUP_PERMISSION_DENIED, null, FEATURE_BACKUP, mapOf(CTX_TYPE to type))

    // The flag is stored as one of two fixed state words, not as "true"/"false".
    fun firewallStarted(defaultBlock: Boolean) =
        record(
            EVENT_FIREWALL_STARTED,
            null,
            FEATURE_FIREWALL,
            mapOf(CTX_STATE to if (defaultBlock) "default_block" else "default_allow"),
        )

    // The Long totals go in as decimal text, allowed under the generic count key and blocked under
    // its own key.
    fun firewallStopped(allowed: Long, blocked: Long) =
        record(
            EVENT_FIREWALL_STOPPED,
            null,
            FEATURE_FIREWALL,
            mapOf(CTX_COUNT to allowed.toString(), CTX_BLOCKED to blocked.toString()),
        )

    fun firewallRuleChanged(kind: String) =
        record(EVENT_FIREWALL_RULE_CHANGED, null, FEATURE_FIREWALL, mapOf(CTX_KIND to kind))

    fun egressTransportSelected(type: String) =
        record(EVENT_EGRESS_TRANSPORT, null, FEATURE_EGRESS, mapOf(CTX_TYPE to type))

    // sshTunnel writes the same up/down words under the same key, so rows are told apart only by
    // event name.
    fun wireguardTunnel(up: Boolean) =
        record(
            EVENT_WIREGUARD_TUNNEL,
            null,
            FEATURE_EGRESS,
            mapOf(CTX_STATE to if (up) "up" else "down"),
        )

    // true maps to "ok" and false to "fail" under the result key.
    fun wireguardHandshake(ok: Boolean) =
        record(
            EVENT_WIREGUARD_HANDSHAKE,
            null,
            FEATURE_EGRESS,
            mapOf(CTX_RESULT to if (ok) "ok" else "fail"),
        )

    fun sshTunnel(connected: Boolean) =
        record(
            EVENT_SSH_TUNNEL,
            null,
            FEATURE_EGRESS,
            mapOf(CTX_STATE to if (connected) "up" else "down"),
        )

    fun sshHostKey(event: String) =
        record(EVENT_SSH_HOSTKEY, null, FEATURE_EGRESS, mapOf(CTX_STATE to event))

    fun aiOpinionRequested() =
        record(EVENT_AI_OPINION_REQUESTED, null, FEATURE_ADVISOR, emptyMap())

    // raised defaults to false, so a call with only an outcome records state "kept".
    fun aiOpinionResult(outcome: String, raised: Boolean = false) =
        record(
            EVENT_AI_OPINION_RESULT,
            null,
            FEATURE_ADVISOR,
            mapOf(CTX_OUTCOME to outcome, CTX_STATE to if (raised) "raised" else "kept"),
        )

    fun modelLoaded() = record(EVENT_MODEL_LOADED, null, FEATURE_ADVISOR, emptyMap())

    fun modelRemoved() = record(EVENT_MODEL_REMOVED, null, FEATURE_ADVISOR, emptyMap())

    // assessed is stored under count and raised under its own key, e.g. 10 and 2 give
    // {"count":"10", "raised":"2"}.
    fun advisorBatchRun(assessed: Int, raised: Int) =
        record(
            EVENT_ADVISOR_BATCH_RUN,
            null,
            FEATURE_ADVISOR,
            mapOf(CTX_COUNT to assessed.toString(), CTX_RAISED to raised.toString()),
        )

    // processCount goes under count and appCount under apps.
    fun cpuSampleTaken(processCount: Int, appCount: Int) =
        record(
            EVENT_CPU_SAMPLE,
            null,
            FEATURE_CPU,
            mapOf(CTX_COUNT to processCount.toString(), CTX_APPS to appCount.toString()),
        )

    fun cpuSampleUnavailable(reason: String) =
        record(EVENT_CPU_SAMPLE_UNAVAILABLE, null, FEATURE_CPU, mapOf(CTX_REASON to reason))

    fun auditorViewed(appCount: Int, surprisingCount: Int) =
        record(
            EVENT_AUDITOR_VIEWED,
            null,
            FEATURE_AUDITOR,
            mapOf(CTX_COUNT to appCount.toString(), CTX_SURPRISING to surprisingCount.toString()),
        )

    fun permissionRevoked(outcome: String, group: String) =
        record(
            EVENT_PERMISSION_REVOKED,
            null,
            FEATURE_AUDITOR,
            mapOf(CTX_OUTCOME to outcome, CTX_GROUP to group),
        )

    // Snapshot and boot-diff view rows share one feature id.
    fun snapshotTaken(count: Int) =
        record(EVENT_SNAPSHOT_TAKEN, null, FEATURE_BOOTDIFF, mapOf(CTX_COUNT to count.toString()))

    // Three counts share one row; with 1, 2 and 0 the context is {"reenabled":"1", "added":"2",
    // "removed":"0"}.
    fun bootDiffViewed(reEnabled: Int, added: Int, removed: Int) =
        record(
            EVENT_BOOTDIFF_VIEWED,
            null,
            FEATURE_BOOTDIFF,
            mapOf(
                CTX_REENABLED to reEnabled.toString(),
                CTX_ADDED to added.toString(),
                CTX_REMOVED to removed.toString(),
            ),
        )

    // Both values arrive as strings, so any bucketing of the score happens in the caller.
    fun privacyDashboardViewed(scoreBucket: String, weakestFactor: String) =
        record(
            EVENT_PRIVACY_DASHBOARD_VIEWED,
            null,
            FEATURE_PRIVACY_DASHBOARD,
            mapOf(CTX_BUCKET to scoreBucket, CTX_WEAKEST to weakestFactor),
        )

    // Builds one entity per call; only screenView passes a non-null screenRoute, and featureId is
    // null only for screenView.
    private fun record(
        eventName: String,
        screenRoute: String?,
        featureId: String?,
        context: Map<String, String>,
    ) {
        // clock() is read inside the launched block, so the stored time is when the coroutine
        // runs, which can be later than the call if the scope's dispatcher queues work.
        scope.launch {
            // Insert failures are swallowed; analytics never disturbs the caller.
            runCatching {
                // encodeContext runs inside runCatching too, so an exception while encoding is
                // dropped along with insert failures.
                dao.insert(
                    AnalyticsEventEntity(
                        eventName = eventName,
                        createdAtEpochMillis = clock(),
                        sessionId = sessionId,
                        screenRoute = screenRoute,
                        featureId = featureId,
                        contextJson = encodeContext(context),
                    )
                )
            }
        }
    }

    // Event and feature names are public so other code can match stored rows. Context keys are
    // private and reach rows only through the methods above.
    companion object {
        const val EVENT_SCREEN_VIEW: String = "screen_view"
        const val EVENT_FEATURE_CLICK: String = "feature_click"

        const val EVENT_PRIVILEGE_STATE: String = "privilege_state"
        const val FEATURE_PRIVILEGE_STATE: String = "shizuku_state"
        const val EVENT_PRIVILEGE_PERMISSION: String = "privilege_permission_result"
        const val FEATURE_PRIVILEGE_PERMISSION: String = "shizuku_permission"

        const val EVENT_UPDATE_CHECK: String = "update_check"
        const val EVENT_UPDATE_DOWNLOAD: String = "update_download"
        const val EVENT_UPDATE_VERIFICATION: String = "update_verification"
        const val EVENT_UPDATE_INSTALL_LAUNCHED: String = "update_install_launched"
        const val FEATURE_UPDATE: String = "in_app_update"

        const val EVENT_DISABLE_PLAN_CREATED: String = "disable_plan_created"
        const val EVENT_DISABLE_APPLIED: String = "disable_applied"
        const val EVENT_DISABLE_CONFIRM_KEPT: String = "disable_confirm_kept"
        const val EVENT_DISABLE_ROLLED_BACK: String = "disable_rolled_back"
        const val EVENT_DISABLE_MUTATOR_REFUSED: String = "disable_mutator_refused"
        const val FEATURE_DISABLE: String = "staged_disable"

        const val EVENT_BACKUP_STARTED: String = "backup_started"
        const val EVENT_BACKUP_COMPLETED: String = "backup_completed"
        const val EVENT_RESTORE_STARTED: String = "restore_started"
        const val EVENT_RESTORE_COMPLETED: String = "restore_completed"
        const val EVENT_BACKUP_PERMISSION_DENIED: String = "backup_permission_denied"
        const val FEATURE_BACKUP: String = "backup_restore"

        const val EVENT_FIREWALL_STARTED: String = "firewall_started"
        const val EVENT_FIREWALL_STOPPED: String = "firewall_stopped"
        const val EVENT_FIREWALL_RULE_CHANGED: String = "firewall_rule_changed"
        const val FEATURE_FIREWALL: String = "firewall"

        const val EVENT_EGRESS_TRANSPORT: String = "egress_transport_selected"
        const val EVENT_WIREGUARD_TUNNEL: String = "wireguard_tunnel"
        const val EVENT_WIREGUARD_HANDSHAKE: String = "wireguard_handshake"
        const val EVENT_SSH_TUNNEL: String = "ssh_tunnel"
        const val EVENT_SSH_HOSTKEY: String = "ssh_hostkey"
        const val FEATURE_EGRESS: String = "egress"

        const val EVENT_AI_OPINION_REQUESTED: String = "ai_opinion_requested"
        const val EVENT_AI_OPINION_RESULT: String = "ai_opinion_result"
        const val EVENT_MODEL_LOADED: String = "model_loaded"
        const val EVENT_MODEL_REMOVED: String = "model_removed"
        const val EVENT_ADVISOR_BATCH_RUN: String = "advisor_batch_run"
        const val FEATURE_ADVISOR: String = "advisor"

        const val EVENT_CPU_SAMPLE: String = "cpu_sample"
        const val EVENT_CPU_SAMPLE_UNAVAILABLE: String = "cpu_sample_unavailable"
        const val FEATURE_CPU: String = "cpu_usage"

        const val EVENT_AUDITOR_VIEWED: String = "auditor_viewed"
        const val EVENT_PERMISSION_REVOKED: String = "permission_revoked"
        const val FEATURE_AUDITOR: String = "permission_auditor"

        const val EVENT_SNAPSHOT_TAKEN: String = "snapshot_taken"
        const val EVENT_BOOTDIFF_VIEWED: String = "bootdiff_viewed"
        const val FEATURE_BOOTDIFF: String = "boot_diff"

        const val EVENT_PRIVACY_DASHBOARD_VIEWED: String = "privacy_dashboard_viewed"
        const val FEATURE_PRIVACY_DASHBOARD: String = "privacy_dashboard"

        private const val CTX_FROM: String = "from"
        private const val CTX_TO: String = "to"
        private const val CTX_GRANTED: String = "granted"
        private const val CTX_OUTCOME: String = "outcome"
        private const val CTX_STATE: String = "state"
        private const val CTX_RESULT: String = "result"
        private const val CTX_COUNT: String = "count"
        private const val CTX_FAILED: String = "failed"
        private const val CTX_TYPE: String = "type"
        private const val CTX_REASON: String = "reason"
        private const val CTX_KIND: String = "kind"
        private const val CTX_BLOCKED: String = "blocked"
        private const val CTX_RAISED: String = "raised"
        private const val CTX_APPS: String = "apps"
        private const val CTX_SURPRISING: String = "surprising"
        private const val CTX_GROUP: String = "group"
        private const val CTX_REENABLED: String = "reenabled"
        private const val CTX_ADDED: String = "added"
        private const val CTX_REMOVED: String = "removed"
        private const val CTX_BUCKET: String = "bucket"
        private const val CTX_WEAKEST: String = "weakest"

        /** Encodes `context` as a JSON object string cut to [MAX_CONTEXT_CHARS]; null when empty. */
        fun encodeContext(context: Map<String, String>): String? {
            // An empty map gives null rather than "{}", so rows without context store no string at
            // all.
            if (context.isEmpty()) return null
            // Entries follow the map's iteration order; mapOf keeps insertion order, so from=a,
            // to=b becomes {"from":"a", "to":"b"}.
            return context.entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
                "${key.quote()}:${value.quote()}"
            }.take(MAX_CONTEXT_CHARS)
        }

        /**
         * take counts UTF-16 chars on the whole joined string, braces included: an encoding of 600
         * chars keeps only its first 512, and shorter ones pass unchanged.
         */
        private const val MAX_CONTEXT_CHARS: Int = 512

        /**
         * Backslashes are doubled before quotes are escaped; the reverse order would double the
         * backslash just added for each quote. For example, a"b becomes "a\"b".
         */
        private fun String.quote(): String =
            "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
