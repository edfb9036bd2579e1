package org.dalbelio.phonesentry.safety

/** Snapshot of an operation's state and its per-package changes. */
data class OperationSnapshot(
    val manifestId: String,
    val state: ManifestState,
    val confirmDeadlineAt: Long,
    val items: List<ChangeView>,
) {
    /**
     * Recomputed on every read. Three items with two applied give 2.
     */
    val appliedCount: Int get() = items.count { it.applied }
}
