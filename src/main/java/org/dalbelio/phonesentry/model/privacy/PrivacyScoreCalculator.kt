/*
 * Turns a PrivacyInputs snapshot into five subscores (bloat, network, permissions, backup,
 * monitoring), each a 0..100 value with its band, a reason sentence and a next-step sentence.
 * compute calls the five private builders, takes their weighted mean as the overall score, and
 * picks the lowest subscore as the weakest. backupScoreForAge is public and is also what the
 * backup subscore uses. The object keeps no mutable state, so calls can happen in any order.
 */
package org.dalbelio.phonesentry.model.privacy

/**
 * Combines the individual signals into a single 0..100 score, a set of per-dimension
 * subscores, and — crucially — names the weakest dimension so the user knows the
 * single most useful thing to do next.
 *
 * Every subscore's `why`/`nextStep` is a sentence backed by a real signal.
 */
object PrivacyScoreCalculator {

    // --- Weights (sum to 100). Must match the per-subscore `weight` values below. ---
    const val WEIGHT_BLOAT = 25
    const val WEIGHT_NETWORK = 25
    const val WEIGHT_PERMISSIONS = 20
    const val WEIGHT_BACKUP = 15
    const val WEIGHT_MONITORING = 15

    // --- Bloat reduced ---
    /** Each user-disabled pre-installed package is worth this many points, saturating at full. */
    const val BLOAT_POINTS_PER_PACKAGE = 5
    /** Disabling this many packages is treated as full coverage. (At 5 pts each.) */
    const val BLOAT_SATURATION_COUNT = 20

    // --- Network protection ---
    const val NETWORK_FIREWALL_POINTS = 50
    const val NETWORK_BLOCKLIST_POINTS = 25
    const val NETWORK_RULE_POINTS_EACH = 5
    /**
     * Rule points stop at 25, which five rules reach (5 × 5). Firewall 50 plus blocklist 25 plus
     * the rule cap 25 is exactly 100.
     */
    const val NETWORK_RULE_POINTS_MAX = 25

    // --- Permission hygiene ---
    /** Score when the audit hasn't been run. Deliberately not 0 or 100: "unknown" is not "good" or "bad". */
    const val PERMISSION_UNKNOWN_SCORE = 50
    /**
     * Seven or more flagged apps bottom out at 0, because 100 - 7 × 15 = -5 is clamped.
     */
    const val PERMISSION_PENALTY_EACH = 15

    // --- Backup ---
    const val BACKUP_FRESH_DAYS = 7L
    const val BACKUP_STALE_DAYS = 90L
    const val BACKUP_STALE_FLOOR = 30

    // --- Monitoring ---
    const val MONITORING_BASE = 100
    const val MONITORING_NO_SHIZUKU_PENALTY = 40
    const val MONITORING_NO_BASELINE_PENALTY = 30
    const val MONITORING_REBLOAT_PENALTY_EACH = 20
    /**
     * The worst case is 100 - 40 - 60 = 0. With no baseline and no Shizuku the score is 30.
     */
    const val MONITORING_REBLOAT_PENALTY_MAX = 60

    fun compute(inputs: PrivacyInputs): PrivacyScore {
        val subScores = listOf(
            bloatReduced(inputs),
            networkProtection(inputs),
            permissionHygiene(inputs),
            backup(inputs),
            monitoring(inputs),
        )
        // The mean divides by the actual weight sum and truncates. For example, values 100, 50,
        // 50, 100, 70 give 7300 / 100 = 73, which is MODERATE.
        val weighted = subScores.sumOf { it.value * it.weight }
        val totalWeight = subScores.sumOf { it.weight }
        val overall = clamp100(if (totalWeight == 0) 0 else weighted / totalWeight)
        // Ties go to the earlier SubScoreId. If bloat and backup both score 30, bloat is reported
        // as weakest.
        val weakest = subScores.minWith(
            compareBy({ it.value }, { it.id.ordinal }),
        )
        return PrivacyScore(
            overall,
            ScoreBand.of(overall),
            subScores,
            weakest,
        )
    }

    private fun bloatReduced(inputs: PrivacyInputs): SubScore {
        // Negative counts score the same as zero.
        val count = inputs.userDisabledBloatCount.coerceAtLeast(0)
        // Twenty packages reach 100, and any more are clamped.
        val value = clamp100(count * BLOAT_POINTS_PER_PACKAGE)
        val why = when (count) {
            0 -> "No bloatware disabled yet."
            1 -> "1 app disabled."
            else -> "$count apps disabled."
        }
        val nextStep = when {
            value >= 100 -> "Great coverage — review the disable list occasionally."
            else -> "Disable more unused pre-installed apps in the debloat tool."
        }
        return SubScore(SubScoreId.BLOAT_REDUCED, "Bloat reduced", value, WEIGHT_BLOAT, ScoreBand.of(value), why, nextStep)
    }

    private fun networkProtection(inputs: PrivacyInputs): SubScore {
        var value = 0
        if (inputs.firewallEnabled) value += NETWORK_FIREWALL_POINTS
        if (inputs.trackerBlocklistEnabled) value += NETWORK_BLOCKLIST_POINTS
        // Rule points are added even when the firewall is off.
        value += (inputs.firewallBlockRuleCount.coerceAtLeast(0) * NETWORK_RULE_POINTS_EACH)
            .coerceAtMost(NETWORK_RULE_POINTS_MAX)
        value = clamp100(value)

        val why = when {
            // When the firewall is off, the reason omits the blocklist and rule details.
            !inputs.firewallEnabled -> "Firewall is off."
            else -> buildString {
                append("Firewall on")
                append(if (inputs.trackerBlocklistEnabled) ", tracker blocklist on" else ", tracker blocklist off")
                if (inputs.firewallBlockRuleCount > 0) append(", ${inputs.firewallBlockRuleCount} app rules.") else append(".")
            }
        }
        // Advice names the first missing piece, in the order firewall, then blocklist, then rules.
        val nextStep = when {
            !inputs.firewallEnabled -> "Turn on the firewall to control which apps reach the network."
            !inputs.trackerBlocklistEnabled -> "Enable the tracker blocklist to block ad/analytics domains."
            else -> "Add per-app block rules for chatty apps you don't trust."
        }
        return SubScore(SubScoreId.NETWORK_PROTECTION, "Network protection", value, WEIGHT_NETWORK, ScoreBand.of(value), why, nextStep)
    }

    private fun permissionHygiene(inputs: PrivacyInputs): SubScore {
        val count = inputs.surprisingPermissionAppCount
        // Null means the audit has not run and scores 50, while a count of 0 scores 100.
        val value = if (count == null) {
            PERMISSION_UNKNOWN_SCORE
        } else {
            // For example, 3 flagged apps give 100 - 45 = 55.
            clamp100(100 - count.coerceAtLeast(0) * PERMISSION_PENALTY_EACH)
        }
        val why = when {
            count == null -> "Permission audit not run yet."
            count == 0 -> "No apps hold surprising sensitive permissions."
            count == 1 -> "1 app holds a surprising sensitive permission."
            else -> "$count apps hold surprising sensitive permissions."
        }
        val nextStep = when {
            count == null -> "Open the permission auditor to review sensitive access."
            count == 0 -> "Re-check after installing new apps."
            else -> "Review flagged apps in the auditor and revoke access they don't need."
        }
        return SubScore(SubScoreId.PERMISSION_HYGIENE, "Permission hygiene", value, WEIGHT_PERMISSIONS, ScoreBand.of(value), why, nextStep)
    }

    private fun backup(inputs: PrivacyInputs): SubScore {
        val ageMillis = inputs.recentBackupAgeMillis
        val value = backupScoreForAge(ageMillis)
        val why = when {
            ageMillis == null -> "No backup on record."
            else -> "Last backup ${ageLabel(ageMillis)}."
        }
        val nextStep = when {
            ageMillis == null -> "Back up your contacts, SMS and call log before disabling anything."
            // A value of 100 here only happens for a backup 7 days old or less.
            value >= 100 -> "Your backup is current — keep it that way."
            else -> "Your backup is getting old; run a fresh backup."
        }
        return SubScore(SubScoreId.BACKUP, "Backup", value, WEIGHT_BACKUP, ScoreBand.of(value), why, nextStep)
    }

    private fun monitoring(inputs: PrivacyInputs): SubScore {
        var value = MONITORING_BASE
        // The Shizuku penalty applies independently of the snapshot penalties below.
        if (!inputs.shizukuConnected) value -= MONITORING_NO_SHIZUKU_PENALTY
        val count = inputs.pendingReBloatCount
        // A missing baseline costs a flat 30. Re-bloat costs 20 per app, capped at 60, so three or
        // more apps cost the same.
        if (count == null) {
            value -= MONITORING_NO_BASELINE_PENALTY
        } else {
            value -= (count.coerceAtLeast(0) * MONITORING_REBLOAT_PENALTY_EACH)
                .coerceAtMost(MONITORING_REBLOAT_PENALTY_MAX)
        }
        // For example, no Shizuku and 2 re-bloated apps give 100 - 40 - 40 = 20.
        value = clamp100(value)

        val why = buildString {
            append(if (inputs.shizukuConnected) "Shizuku connected" else "Shizuku not connected")
            when (count) {
                null -> append(", no baseline snapshot.")
                0 -> append(", no re-bloat since the last snapshot.")
                1 -> append(", 1 app turned back on since the last snapshot.")
                else -> append(", $count apps turned back on since the last snapshot.")
            }
        }
        // Advice priority is baseline first, then re-bloated apps, then Shizuku. Only the first
        // matching case is shown.
        val nextStep = when {
            count == null -> "Take a baseline snapshot in the re-bloat watch."
            count > 0 -> "Re-disable the apps an update turned back on."
            !inputs.shizukuConnected -> "Connect Shizuku so you can act on what monitoring finds."
            else -> "Snapshots are current — check back after the next system update."
        }
        return SubScore(SubScoreId.MONITORING, "Monitoring", value, WEIGHT_MONITORING, ScoreBand.of(value), why, nextStep)
    }

    /**
     * Fast-fresh, slow-stale curve: full credit inside [BACKUP_FRESH_DAYS], decaying
     * linearly to [BACKUP_STALE_FLOOR] at [BACKUP_STALE_DAYS], and flat at the floor
     * beyond that. `null` (no backup) is 0.
     */
    fun backupScoreForAge(ageMillis: Long?): Int {
        if (ageMillis == null) return 0
        // Integer division keeps whole elapsed days, so 47.9 days counts as 47. Negative ages
        // count as day 0.
        val days = ageMillis.coerceAtLeast(0) / 86_400_000L
        return when {
            days <= BACKUP_FRESH_DAYS -> 100
            days >= BACKUP_STALE_DAYS -> BACKUP_STALE_FLOOR
            else -> {
                val span = (BACKUP_STALE_DAYS - BACKUP_FRESH_DAYS).toDouble()
                // For example, at 48 days frac = 41 / 83 ≈ 0.494, and 100 - 70 × 0.494 ≈ 65.4
                // truncates to 65. At 8 days the score is 99.
                val frac = (days - BACKUP_FRESH_DAYS) / span
                val score = 100.0 - (100 - BACKUP_STALE_FLOOR) * frac
                // toInt truncates rather than rounds.
                clamp100(score.toInt())
            }
        }
    }

    private fun ageLabel(ageMillis: Long): String {
        // Uses the same whole-day truncation as backupScoreForAge, so the label and the score
        // agree on the age.
        val days = ageMillis.coerceAtLeast(0) / 86_400_000L
        return when (days) {
            0L -> "today"
            1L -> "yesterday"
            else -> "$days days ago"
        }
    }

    private fun clamp100(v: Int): Int = v.coerceIn(0, 100)
}
