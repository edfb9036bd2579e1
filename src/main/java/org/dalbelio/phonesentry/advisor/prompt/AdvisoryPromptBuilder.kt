/*
 * Turns one package's facts, its usage recency and the heuristic verdict into a fixed system
 * message and a per-package user message. The user message is a line-by-line fact list followed by
 * the heuristic tier and rule. The model is told it may only agree with or raise that tier. The
 * two mutable settings are read only when build runs, so they must be assigned before calling it.
 */
package org.dalbelio.phonesentry.advisor.prompt

import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict

/**
 * Converts one package's [PackageFacts] (plus usage recency and the deterministic heuristic
 * verdict) into the system + user prompt for the model.
 *
 * The deterministic [RiskVerdict] is shown as an anchor — the model may only agree or raise it.
 */
class AdvisoryPromptBuilder(
    private val facts: PackageFacts,
    private val heuristic: RiskVerdict,
) {
    /** Days since last use, or null if usage access wasn't granted (rendered as "unknown", not "never"). */
    var usageRecencyDays: Long? = null

    /** Cap on permissions listed in the prompt. */
    var maxPermissions: Int = MAX_PERMISSIONS_DEFAULT

    /**
     * Each call rebuilds both messages from the current field values, so changing usageRecencyDays
     * or maxPermissions between calls changes the next prompt.
     */
    fun build(): AdvisoryPrompt = AdvisoryPrompt(buildSystem(), buildUser())

    /**
     * Identical for every package; only the user message varies with the facts.
     */
    private fun buildSystem(): String = SYSTEM_PROMPT

    private fun buildUser(): String = buildString {
        appendLine("Package to assess:")
        appendLine("- name: ${facts.displayLabel}")
        appendLine("- id: ${facts.packageName}")
        appendLine("- system app: ${yesNo(facts.isSystem)}")
        appendLine("- platform-signed: ${yesNo(facts.isPlatformSigned)}")
        appendLine("- persistent process: ${yesNo(facts.isPersistent)}")
        appendLine("- has app icon / launchable: ${yesNo(facts.hasLauncherIntent)}")
        appendLine("- holds a system role: ${roleSummary()}")
        appendLine("- provides a shared library: ${yesNo(facts.providesSharedLibrary)}")
        appendLine("- other apps depend on it: ${facts.dependentPackageCount}")
        appendLine("- usage: ${usageSummary()}")
        appendLine("- notable permissions: ${permissionSummary()}")
        appendLine()
        // The anchor comes after all facts, so the tier and rule are the last context the model
        // reads before the reply instruction.
        appendLine(
            "Deterministic safety classifier says: ${heuristic.tier} (${heuristic.rule}).",
        )
        appendLine(
            "You may only agree or raise the risk, never lower it. " +
                "Reply with the JSON object described above and nothing else.",
        )
    }

    /**
     * Joins every flag that is set, so a device-admin keyboard renders as "device admin, active
     * keyboard"; with none set it renders as "no".
     */
    private fun roleSummary(): String {
        val held = buildList {
            if (facts.isRoleHolder) add("default-app role")
            if (facts.isDeviceAdmin) add("device admin")
            if (facts.isCurrentWallpaper) add("current wallpaper")
            if (facts.isEnabledIme) add("active keyboard")
            if (facts.isEnabledAccessibilityService) add("accessibility service")
            if (facts.isEuiccService) add("eSIM service")
            if (facts.isOverlay) add("resource overlay")
        }
        return if (held.isEmpty()) "no" else held.joinToString(", ")
    }

    private fun usageSummary(): String {
        // A null value means usage access was not granted, so it reads as unknown rather than as
        // never used.
        val days = usageRecencyDays ?: return "unknown (usage access not granted)"
        // For example, 0 gives "used today", 1 gives "used yesterday" and 5 gives "last used 5
        // days ago".
        return when (days) {
            0L -> "used today"
            1L -> "used yesterday"
            else -> "last used $days days ago"
        }
    }

    /**
     * Keeps only listed permissions in request order and strips the prefix, so
     * "android.permission.READ_SMS" becomes "READ_SMS". The cap applies after duplicates are
     * removed; a cap of 0 yields "none noteworthy", and take rejects a negative cap with an
     * exception.
     */
    private fun permissionSummary(): String {
        val labels = facts.requestedPermissions
            .filter { it in NOTABLE_PERMISSIONS }
            .map { it.substringAfterLast('.') }
            .distinct()
            .take(maxPermissions)
        return if (labels.isEmpty()) "none noteworthy" else labels.joinToString(", ")
    }

    private fun yesNo(b: Boolean) = if (b) "yes" else "no"

    companion object {
        /**
         * The notable set holds 14 permissions, so a package requesting more than 8 of them has
         * the rest dropped from the prompt.
         */
        const val MAX_PERMISSIONS_DEFAULT = 8

        // The system prompt: role, verdict definitions, and the exact output format.
        val SYSTEM_PROMPT = """
            You are a cautious Android advisor. Given one installed package, judge whether disabling it is safe on an unrooted stock phone. Bias toward caution: if unsure, pick a HIGHER risk. Never claim a system, platform-signed, or role-holding package is safe.
            Answer ONLY with a JSON object of exactly this shape:
            {"verdict":"SAFE|CAUTION|RISKY|NEVER","confidence":0.NN,"rationale":"<your own one-sentence reason>"}
            Write your own reason in the rationale (max 240 characters); do not copy this template text.
            verdict meaning: SAFE = disabling is harmless; CAUTION = probably fine but thin evidence; RISKY = disabling degrades something noticeable; NEVER = disabling can break the phone.
        """.trimIndent()

        // Permissions surfaced to the model; all others are left out of the prompt.
        val NOTABLE_PERMISSIONS = setOf(
            "android.permission.READ_SMS", "android.permission.SEND_SMS",
            "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS",
            "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO", "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.BIND_DEVICE_ADMIN",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.FOREGROUND_SERVICE",
        )
    }
}
