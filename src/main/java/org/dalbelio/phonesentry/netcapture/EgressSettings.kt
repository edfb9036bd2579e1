package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/**
 * Egress plane configuration: the selected egress type plus the stored
 * WireGuard and SSH profiles.
 */
@Serializable
data class EgressSettings(
  val type: EgressType = EgressType.DIRECT,
  val activeProfileId: String? = null,
  val killSwitch: Boolean = true,
  val profiles: List<WgProfile> = emptyList(),
  val sshProfiles: List<SshProfile> = emptyList(),
  val activeSshProfileId: String? = null,
) {
  fun activeProfile(): WgProfile? = profiles.find { it.id == activeProfileId }
  fun activeSshProfile(): SshProfile? = sshProfiles.find { it.id == activeSshProfileId }
  /**
   * Selecting WIREGUARD is not enough: the active profile must exist and its config must validate,
   * otherwise this is false.
   */
  fun wireGuardActive(): Boolean = type == EgressType.WIREGUARD && activeProfile()?.config?.isValid == true
  fun sshActive(): Boolean = type == EgressType.SSH && activeSshProfile()?.config?.isValid() == true

  /** Add or replace a WireGuard profile. */
  fun withProfile(p: WgProfile): EgressSettings {
    // A replaced profile moves to the end of the list, and ids stay unique.
    val list = profiles.filterNot { it.id == p.id } + p
    return copy(profiles = list)
  }

  /** Remove a WireGuard profile. Clears activeProfileId if needed. */
  fun withoutProfile(id: String): EgressSettings {
    val list = profiles.filterNot { it.id == id }
    val newActive = if (activeProfileId == id) null else activeProfileId
    // Falls back to DIRECT whenever no WireGuard profile stays active, even when another id was
    // removed while none was active.
    return copy(profiles = list, activeProfileId = newActive,
      type = if (newActive == null && type == EgressType.WIREGUARD) EgressType.DIRECT else type)
  }

  /** Add or replace an SSH profile. */
  fun withSshProfile(p: SshProfile): EgressSettings {
    val list = sshProfiles.filterNot { it.id == p.id } + p
    return copy(sshProfiles = list)
  }

  /** Remove an SSH profile. Clears activeSshProfileId if needed. */
  fun withoutSshProfile(id: String): EgressSettings {
    val list = sshProfiles.filterNot { it.id == id }
    val newActive = if (activeSshProfileId == id) null else activeSshProfileId
    // Same fallback rule as withoutProfile, applied to SSH.
    return copy(sshProfiles = list, activeSshProfileId = newActive,
      type = if (newActive == null && type == EgressType.SSH) EgressType.DIRECT else type)
  }
}
