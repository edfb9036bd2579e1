package org.dalbelio.phonesentry.model

/** A batch of pending [changes], identified by [manifestId]. */
data class PendingManifest(
    val manifestId: String,
    val createdAtEpochMs: Long,
    val changes: List<PendingChange>,
)
