package org.dalbelio.phonesentry.netcapture

/** Resolved per-app routing decision. */
enum class AppPolicy { DEFAULT, ALLOW, BLOCK }
