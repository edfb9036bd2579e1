package org.dalbelio.phonesentry.ui.bootdiff

/** Callbacks for the buttons on the boot diff screen. */
data class BootDiffActions(
    val onTakeSnapshot: () -> Unit = {},
    val onOpenDisable: () -> Unit = {},
)
