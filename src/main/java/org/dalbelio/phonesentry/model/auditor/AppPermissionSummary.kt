package org.dalbelio.phonesentry.model.auditor

/**
 * An app with the permission groups it holds, plus its enabled state and an optional
 * surprise flag.
 */
data class AppPermissionSummary(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val isEnabled: Boolean,
    val groups: List<PermissionGroup>,
    val surprise: SurpriseFlag?,
) {
    /**
     * Only the presence of a flag counts here; its contents are not looked at.
     */
    val isSurprising: Boolean get() = surprise != null
    // Number of the app's groups flagged as high
    val highGroupCount: Int get() = groups.count { it.isHigh }
}
