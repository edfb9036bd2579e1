package org.dalbelio.phonesentry.netcapture

/**
 * Snapshot of the active per-app routing set.
 *
 * @property mode               How [packages] is interpreted.
 * @property packages           App packages that form the active set.
 */
data class AppRouting(
    val mode: RoutingMode,
    val packages: Set<String>,
)
