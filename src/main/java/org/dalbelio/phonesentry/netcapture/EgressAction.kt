package org.dalbelio.phonesentry.netcapture

/** The decided egress action for a single flow. */
enum class EgressAction { TUNNEL, DROP, DIRECT }
