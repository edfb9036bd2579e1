package org.dalbelio.phonesentry.ui.packages

import org.dalbelio.phonesentry.model.RiskTier

/**
 * Every user-visible string on both browser screens, including contentDescription strings, kept
 * in one place.
 */
object PackageScreenContent {
    // --- Top bar / navigation ---
    const val LIST_TITLE = "Installed packages"

    /** Dashboard action label. */
    const val DASHBOARD_ACTION = "Browse installed packages"

    // --- Status ---
    const val LOADING = "Reading installed packages…"
    /**
     * The prefix ends in ": " so that a failure message can be appended directly after it.
     */
    const val FAILED_PREFIX = "The package list could not be read: "
    const val EMPTY_FILTERED = "No package matches these filters."

    // --- List screen ---
    const val SEARCH_LABEL = "Search name or package id"
    const val SEARCH_CLEAR = "Clear search"
    const val SORT_LABEL = "Sort"
    const val CLEAR_FILTERS = "Clear filters"
    const val READ_ONLY_BANNER =
        "Read-only. This milestone can inspect and classify packages; it cannot change any of them."

    // --- Detail screen ---
    const val DETAIL_BACK = "Back to the package list"
    const val DETAIL_FACTS = "Facts"
    const val DETAIL_IMPACT = "What disabling this would do"
    const val DETAIL_WHY = "Why this tier"
    const val DETAIL_PERMISSIONS = "Requested permissions"
    const val AI_CARD_TITLE = "AI second opinion"
    const val AI_GET_BUTTON = "Get AI opinion"
    const val AI_RUNNING = "Asking the on-device model…"
    const val AI_HEURISTIC_LABEL = "Heuristic says"
    const val AI_MODEL_LABEL = "AI says"

    /** Shown when no AI opinion could be obtained. */
    const val AI_UNAVAILABLE =
        "No opinion available right now (the model could not answer, or the phone is too hot or low on battery). Nothing changed."

    /** Shown when the AI did not raise the deterministic verdict. */
    const val AI_EFFECTIVE_KEPT = "The deterministic verdict stands; the AI did not raise it."

    /** Shown when the AI raised the effective tier above the deterministic verdict. */
    const val AI_EFFECTIVE_RAISED =
        "After combining, the effective risk was RAISED by the AI. The higher tier always wins."

    /**
     * Two literals joined with + still form a compile-time constant, so this remains a valid const
     * val.
     */
    const val AI_NOTE =
        "Advisory only, runs entirely on your phone, and optional. The AI can only ever RAISE the risk shown above — " +
            "it can never make a package look safer, and never overrides the boot-critical denylist."

    const val DISABLE_BUTTON = "Disable this package"
    const val DISABLE_UNAVAILABLE =
        "Disabling is not implemented yet. It arrives in a later milestone, after backups and the staged-apply rollback path exist — deliberately in that order."

    /** For packages on the boot-critical denylist. */
    const val DISABLE_NEVER =
        "This package is on the boot-critical denylist. This app will never offer to disable it, in this milestone or any later one."

    // --- Badges and labels (shared by list rows and detail) ---
    const val SYSTEM_BADGE = "System"
    const val USER_BADGE = "User"
    const val ENABLED_BADGE = "Enabled"
    const val DISABLED_BADGE = "Disabled"

    /**
     * The when is exhaustive with no else branch, so adding a RiskTier value fails to compile
     * until it has a label here.
     */
    fun tierLabel(tier: RiskTier): String = when (tier) {
        RiskTier.SAFE -> "Safe"
        RiskTier.CAUTION -> "Caution"
        RiskTier.RISKY -> "Risky"
        RiskTier.NEVER -> "Never"
    }

    /** TalkBack-friendly row description. */
    fun rowContentDescription(
        label: String,
        packageName: String,
        tier: RiskTier,
        isSystem: Boolean,
        isEnabled: Boolean,
    ): String = buildString {
        // Example: "Notes, package org.example.notes, risk Caution, User app, Enabled".
        append(label)
        append(", package ")
        append(packageName)
        append(", risk ")
        append(tierLabel(tier))
        append(", ")
        // The badge constants are reused so the spoken text matches the visible badges word for
        // word.
        append(if (isSystem) SYSTEM_BADGE else USER_BADGE)
        append(" app, ")
        append(if (isEnabled) ENABLED_BADGE else DISABLED_BADGE)
    }
}
