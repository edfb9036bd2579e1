/*
 * Records a reason text and the single group it concerns.
 */
package org.dalbelio.phonesentry.model.auditor

data class SurpriseFlag(
    val reason: String,
    val group: PermissionGroup,
)
