package org.dalbelio.phonesentry.ui.advisor

/**
 * The string surface of the "AI advisor model" sub-screen. Plain-language, jargon-free wording.
 *
 * The copy must be honest about the recommended model's footprint and about the verdict being
 * advisory-only (it can never override the deterministic classifier).
 */
object ModelManagementContent {

    /**
     * Title of the sub-screen, shown in the top bar.
     */
    const val TITLE = "AI advisor model"

    /**
     * Intro line — labels the feature as optional and fully local before the owner makes a choice.
     */
    const val INTRO =
        "The AI second opinion is optional and runs entirely on your phone. The app is fully " +
            "functional with no model installed — this is the only place any AI setting appears."

    /**
     * Label for the dashboard entry point through to the sub-screen.
     */
    const val DASHBOARD_ACTION = "Manage AI advisor model"

    /**
     * One-line disk-and-memory footprint called out beside the recommendation — the on-disk size
     * of the chosen quantization and the RAM the advisor holds while answering.
     */
    const val FOOTPRINT =
        "Recommended: Qwen2.5 0.5B Instruct (Q4_K_M), about 469 MB on disk and roughly 0.7–1 GB " +
            "of RAM while answering — fits a 4 GB phone with headroom."

    /**
     * The advisory-only note. This is the safety guarantee stated in the owner's words: the AI may
     * raise what the classifier said, never lower it.
     */
    const val NOTE =
        "The verdict is advisory only. It can only ever RAISE the risk the deterministic " +
            "classifier already assigned; it can never make a package look safer and never " +
            "overrides the boot-critical denylist."

    /** Empty-state label when no model is installed. */
    const val STATUS_NONE = "No model installed."

    /**
     * Label prefix for an installed model.
     */
    const val STATUS_INSTALLED_PREFIX = "Installed: "

    /** Label for the one button presented as the recommended download. */
    const val DOWNLOAD_PREFIX = "Download recommended: "

    /** Label for the always-present "use a file you already have" import affordance. */
    const val IMPORT_BUTTON = "Import a GGUF file…"

    /**
     * Label for the remove affordance.
     */
    const val REMOVE_BUTTON = "Remove model"

    /**
     * In-progress line for a running install. [stage] is the lifecycle phase; [bytes] and [total]
     * are byte counts, shown in megabytes. A non-positive [total] (size unknown) reports only the
     * megabytes received so far.
     */
    fun working(stage: String, bytes: Long, total: Long): String {
        // Uses integer division, so values are truncated, not rounded. For example, 500_000_000
        // bytes / 1_048_576 shows as 476 MB, and anything under 1_048_576 bytes shows as 0 MB.
        val megabyte = 1024L * 1024L
        // A zero or negative total means the size is unknown. Skipping the "of … MB" part avoids
        // showing a misleading "of 0 MB" or a negative total.
        return if (total > 0L) {
            "$stage… ${bytes / megabyte} MB of ${total / megabyte} MB"
        } else {
            "$stage… ${bytes / megabyte} MB"
        }
    }

    /**
     * Plain-language failure line for a refused or failed action — the line always says that
     * nothing changed.
     */
    fun failed(reason: String): String = "Last action failed: $reason. Nothing changed."
}
