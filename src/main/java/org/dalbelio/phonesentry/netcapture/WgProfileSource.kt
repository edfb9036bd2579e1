/*
 * Serializable enum used as the type of WgProfile.source, with two values, CUSTOM and MULLVAD.
 */
package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

@Serializable
enum class WgProfileSource { CUSTOM, MULLVAD }
