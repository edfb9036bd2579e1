/*
 * Builds AppCpuUsage rows from per-uid usage. It asks resolve for each uid's apps, drops repeated
 * package names, and orders the identities by label, or by package name when the label is blank.
 */
package org.dalbelio.phonesentry.model.cpu

/** Turns per-uid CPU rows into per-app rows, busiest first. */
object PerAppCpuAggregator {
    fun aggregate(usages: List<UidCpuUsage>, resolve: (Int) -> List<AppIdentity>): List<AppCpuUsage> {
        val rows = usages.map { usage ->
            AppCpuUsage(
                uid = usage.uid,
                cpuPercent = usage.cpuPercent,
                processCount = usage.processCount,
                identities = resolve(usage.uid)
                    .distinctBy { it.packageName }
                    .sortedBy { it.label.ifBlank { it.packageName } },
                fallbackName = usage.representativeName,
            )
        }
        // Ties on percent are broken by case-insensitive primary label and then by uid, so equal
        // rows keep a stable order.
        return rows.sortedWith(
            compareByDescending<AppCpuUsage> { it.cpuPercent }
                .thenBy { it.primaryLabel.lowercase() }
                .thenBy { it.uid },
        )
    }
}
