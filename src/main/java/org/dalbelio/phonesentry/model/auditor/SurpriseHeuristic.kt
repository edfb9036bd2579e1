package org.dalbelio.phonesentry.model.auditor

/**
 * The Auditor's "surprise" heuristic: flag an app whose **app-kind**
 * cannot plausibly justify a permission group that is normally flagged
 * high-risk.
 *
 * The pattern it looks for: an app with a mundane label (flashlight /
 * cleaner / wallpaper / calculator / QR scanner) that holds high-risk
 * permission groups such an app has no use for. A human auditor has to
 * notice that mismatch; this notices it for every app, every scan.
 *
 * Deliberately conservative. We only fire when *both* are true:
 *  1. The app's label/package matches a known mundane "common-label"
 *     kind (so a legitimate navigation app asking for location is never
 *     flagged).
 *  2. It holds at least one high-risk group that kind does not
 *     plausibly need.
 */
object SurpriseHeuristic {

    /** One mundane app-kind and the high-risk groups it can plausibly justify. */
    private data class AppKind(
        val label: String,
        /** Lowercase fragments matched against label+packageName. */
        val keywords: List<String>,
        /** High-risk groups that ARE plausible for this kind. */
        val plausibleHighGroups: Set<PermissionGroup>,
    )

    /** High-risk groups, in catalog order. */
    private val HIGH_GROUPS_BY_ALARM = PermissionCatalog.ALL_GROUPS_IN_ORDER.filter { it.isHigh }

    /**
     * Order matters: matchKind takes the first kind with a matching keyword, so an app matching
     * several kinds gets only the earlier kind's exemptions. Keywords must be lowercase, because
     * only the haystack is lowercased.
     */
    private val KINDS = listOf(
        AppKind(
            label = "wallpaper",
            keywords = listOf("wallpaper", "live wallpaper"),
            plausibleHighGroups = emptySet(),
        ),
        AppKind(
            // Flashlight apps may use CAMERA for torch control, so it is exempt.
            label = "flashlight",
            keywords = listOf("flashlight", "flash light", "torch"),
            plausibleHighGroups = setOf(PermissionGroup.CAMERA),
        ),
        AppKind(
            label = "calculator",
            keywords = listOf("calculator"),
            plausibleHighGroups = emptySet(),
        ),
        AppKind(
            label = "cleaner / booster",
            keywords = listOf("cleaner", "booster", "optimizer", "optimiser", "speed up", "junk", "ram boost"),
            plausibleHighGroups = emptySet(),
        ),
        AppKind(
            label = "QR / barcode scanner",
            keywords = listOf("qr code", "qr scanner", "barcode", "qr reader"),
            plausibleHighGroups = setOf(PermissionGroup.CAMERA),
        ),
        AppKind(
            label = "weather",
            keywords = listOf("weather", "forecast"),
            // Location is plausible for weather; nothing else is.
            plausibleHighGroups = setOf(PermissionGroup.LOCATION_FINE, PermissionGroup.LOCATION_BACKGROUND),
        ),
        AppKind(
            label = "keyboard",
            keywords = listOf("keyboard"),
            plausibleHighGroups = emptySet(),
        ),
        AppKind(
            label = "clock / alarm",
            keywords = listOf("alarm clock", "stopwatch", "timer app"),
            plausibleHighGroups = emptySet(),
        ),
        AppKind(
            label = "battery",
            keywords = listOf("battery saver", "battery doctor", "power saver"),
            plausibleHighGroups = emptySet(),
        ),
    )

    /**
     * @param label human-readable app name.
     * @param packageName reverse-DNS package id.
     * @param heldGroups the [PermissionGroup]s this app holds.
     */
    fun evaluate(
        label: String,
        packageName: String,
        heldGroups: Set<PermissionGroup>,
    ): SurpriseFlag? {
        // An app that matches no mundane kind is never flagged, whatever groups it holds.
        val kind = matchKind(label, packageName) ?: return null

        // Find the first high-risk group held that the kind can't justify.
        val surprising = HIGH_GROUPS_BY_ALARM
            .firstOrNull { it in heldGroups && it !in kind.plausibleHighGroups }
            ?: return null

        // Only one group is reported even when several are surprising: the earliest in catalog
        // order.
        return SurpriseFlag(
            reason = "A ${kind.label} app holds ${surprising.displayName} access",
            group = surprising,
        )
    }

    private fun matchKind(label: String, packageName: String): AppKind? {
        // Label and package are joined with a space, so a two-word keyword such as "qr code" can
        // match label "QR" with package "code.reader".
        val haystack = "${label} ${packageName}".lowercase()
        // This is a substring match, so "torch" also matches inside longer words, and "junk"
        // anywhere in a package id is enough.
        return KINDS.firstOrNull { kind ->
            kind.keywords.any { kw -> haystack.contains(kw) }
        }
    }
}
