package org.dalbelio.phonesentry.privileged

/** A [PrivilegeState] rendered as plain-English guidance. */
data class GuidanceCopy(
    val headline: String,
    val detail: String,
    val action: GuidanceAction,
    val actionLabel: String?,
)
