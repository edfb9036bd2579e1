/*
 * Holds the package, label and permission group for one revoke.
 */
package org.dalbelio.phonesentry.ui.auditor

import org.dalbelio.phonesentry.model.auditor.PermissionGroup

data class RevokeRequest(
    val packageName: String,
    val label: String,
    val group: PermissionGroup,
)
