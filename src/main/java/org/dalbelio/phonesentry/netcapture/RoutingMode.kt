package org.dalbelio.phonesentry.netcapture

/** The active routing strategy. */
enum class RoutingMode {
    /**
     * Declaration order sets ordinal(); reordering changes ordinal values.
     */
    ALLOWLIST,

    DISALLOWLIST,
}
