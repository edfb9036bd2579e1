/*
 * Serializable record tying an id and name to an SshConfig.
 */
package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/**
 * Because exitLabel has a default, decoding accepts input that omits it.
 */
@Serializable
data class SshProfile(
    val id: String,
    val name: String,
    val config: SshConfig,
    val exitLabel: String = "",
)
