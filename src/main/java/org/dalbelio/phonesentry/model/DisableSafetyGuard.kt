package org.dalbelio.phonesentry.model

/**
 * Package-specific REFUSE tripwire, the counterpart of [Classifier]'s NEVER.
 * A non-null [refusalReason] is a hard block.
 *
 * It has two layers: the shared [BootCriticalDenylist] (exact names and prefixes)
 * and its own APEX/mainline name prefixes and markers.
 */
object DisableSafetyGuard {
    /**
     * Null means "not structurally barred by this guard" — not "allowed".
     */
    fun refusalReason(pkg: String): String? {
        // All checks use the trimmed name, so " android " still matches the exact entry "android".
        val trimmed = pkg.trim()
        if (trimmed.isEmpty()) return "REFUSE/blank-package-name"
        // Reuse the shared denylist module: exact entries AND prefixes, one source of truth.
        BootCriticalDenylist.ruleFor(trimmed)?.let { return it }
        // APEX/mainline module names.
        if (APEX_NAME_PREFIXES.any { trimmed.startsWith(it) }) return "REFUSE/apex-or-mainline-name-prefix"
        // This is a substring match anywhere in the name, so "com.vendor.apex.foo" is refused even
        // though no prefix matches.
        if (APEX_NAME_MARKERS.any { trimmed.contains(it) }) return "REFUSE/apex-or-mainline-name-marker"
        return null
    }

    /**
     * This is true for any refusal, including a blank name.
     */
    fun mustRefuse(pkg: String): Boolean = refusalReason(pkg) != null

    // Name prefixes of APEX / mainline packages; kept independent of the shared denylist.
    private val APEX_NAME_PREFIXES = listOf(
        "com.android.apex.",
        "com.google.android.apex.",
        "com.google.mainline.",
    )

    private val APEX_NAME_MARKERS = listOf(".apex.", ".mainline.")
}
