/*
 * Serializable record pairing a WireGuard config with its id, name and source; exitLabel may be
 * omitted when decoding.
 */
package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

@Serializable
data class WgProfile(
    val id: String,
    val name: String,
    val source: WgProfileSource,
    val config: WireGuardConfig,
    val exitLabel: String = "",
)
