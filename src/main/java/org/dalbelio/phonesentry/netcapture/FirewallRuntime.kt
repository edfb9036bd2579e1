package org.dalbelio.phonesentry.netcapture

/**
 * Process-wide registry holding the active [FirewallRuntimeHost], so
 * services sharing the process can find it.
 */
@Suppress("ObjectPropertyNaming")
object FirewallRuntime {
    @Volatile var current: FirewallRuntimeHost? = null
}
