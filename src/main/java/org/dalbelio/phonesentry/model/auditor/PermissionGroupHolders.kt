/*
 * Pairs one permission group with the apps holding it, plus counts.
 */
package org.dalbelio.phonesentry.model.auditor

data class PermissionGroupHolders(
    val group: PermissionGroup,
    val holders: List<GroupHolder>,
) {
    val holderCount: Int get() = holders.size
    val surprisingCount: Int get() = holders.count { it.isSurprising }
}
