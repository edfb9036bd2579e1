package org.dalbelio.phonesentry.model.auditor

/**
 * One group holder: an app with its enabled state and an optional surprise flag.
 */
data class GroupHolder(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val isEnabled: Boolean,
    val surprise: SurpriseFlag?,
) {
    /**
     * Only the presence of a flag counts; its contents are not looked at.
     */
    val isSurprising: Boolean get() = surprise != null
}
