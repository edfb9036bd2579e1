package org.dalbelio.phonesentry.ui.update

/**
 * The actions the update screen exposes. Groups the seven phase callbacks
 * into one cohesive parameter instead of a long flat list. Every entry
 * defaults to a no-op so a caller that only cares about a subset can pass
 * just what it needs.
 */
data class UpdateActions(
  val onCheck: () -> Unit = {},
  val onReviewNotes: () -> Unit = {},
  val onDismissNotes: () -> Unit = {},
  val onDownload: () -> Unit = {},
  val onCancelDownload: () -> Unit = {},
  val onInstall: () -> Unit = {},
  val onOpenUnknownSources: () -> Unit = {},
)
