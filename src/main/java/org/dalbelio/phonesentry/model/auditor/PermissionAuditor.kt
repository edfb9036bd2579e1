/*
 * Builds the permission audit views from per-package facts. byApp maps each package's granted
 * permissions to catalog groups, drops packages with none, asks the surprise heuristic about
 * non-system packages and sorts the result. byPermission reuses byApp, regrouping the same
 * summaries into one holder list per group in catalog order. surprisingCount is meant to take a
 * byApp result.
 */
package org.dalbelio.phonesentry.model.auditor

import org.dalbelio.phonesentry.model.PackageFacts

object PermissionAuditor {

    /**
     * Descending on a Boolean puts true first, so surprising apps lead, then apps with more high
     * groups, then case-insensitive label, with package name settling equal labels.
     */
    private val APP_ORDER: Comparator<AppPermissionSummary> = compareByDescending<AppPermissionSummary> { it.isSurprising }
        .thenByDescending { it.highGroupCount }
        .thenBy { it.label.lowercase() }
        .thenBy { it.packageName }

    private val HOLDER_ORDER: Comparator<GroupHolder> = compareByDescending<GroupHolder> { it.isSurprising }
        .thenBy { it.label.lowercase() }
        .thenBy { it.packageName }

    fun byApp(facts: List<PackageFacts>): List<AppPermissionSummary> =
        facts.mapNotNull { f ->
            val groups = PermissionCatalog.groupsOf(f.grantedPermissions)
            if (groups.isEmpty()) {
                null
            } else {
                val orderedGroups = groups.sortedBy { it.order }
                // System packages are never evaluated, so their surprise is always null and they
                // never count as surprising.
                val surprise = if (f.isSystem) {
                    null
                } else {
                    SurpriseHeuristic.evaluate(f.displayLabel, f.packageName, groups)
                }
                AppPermissionSummary(
                    packageName = f.packageName,
                    label = f.displayLabel,
                    isSystem = f.isSystem,
                    isEnabled = f.isEffectivelyEnabled,
                    groups = orderedGroups,
                    surprise = surprise,
                )
            }
        }.sortedWith(APP_ORDER)

    fun byPermission(facts: List<PackageFacts>): List<PermissionGroupHolders> {
        val apps = byApp(facts)
        // Seeding every group in catalog order makes the LinkedHashMap iterate in that order, and
        // it means getValue below cannot miss.
        val map: MutableMap<PermissionGroup, MutableList<GroupHolder>> =
            LinkedHashMap<PermissionGroup, MutableList<GroupHolder>>()
        for (g in PermissionCatalog.ALL_GROUPS_IN_ORDER) {
            map[g] = mutableListOf()
        }
        for (app in apps) {
            for (g in app.groups) {
                // Only the holder entry for the flagged group carries the flag; the same app's
                // entries under its other groups get null.
                val flag = app.surprise?.takeIf { it.group == g }
                map.getValue(g).add(
                    GroupHolder(
                        packageName = app.packageName,
                        label = app.label,
                        isSystem = app.isSystem,
                        isEnabled = app.isEnabled,
                        surprise = flag,
                    ),
                )
            }
        }
        return map
            .filterValues { it.isNotEmpty() }
            .map { (g, list) -> PermissionGroupHolders(g, list.sortedWith(HOLDER_ORDER)) }
    }

    fun surprisingCount(byApp: List<AppPermissionSummary>): Int =
        byApp.count { it.isSurprising }
}
