package org.dalbelio.phonesentry.model.cpu

/** Package name and display label of an app sharing a uid. */
data class AppIdentity(
    val packageName: String,
    val label: String,
)
