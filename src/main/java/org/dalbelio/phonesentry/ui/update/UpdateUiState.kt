package org.dalbelio.phonesentry.ui.update

import org.dalbelio.phonesentry.update.UpdateManifest

/**
 * Everything the Update screen renders. Immutable; [UpdateViewModel] emits a new snapshot on
 * every state change.
 */
data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    /** The manifest the current flow is about, if any. */
    val manifest: UpdateManifest? = null,
    /** Bytes downloaded so far (0 until streaming starts). */
    val downloadedBytes: Long = 0L,
    /** Expected total download size in bytes, or -1 when unknown. */
    val totalBytes: Long = -1L,
)
