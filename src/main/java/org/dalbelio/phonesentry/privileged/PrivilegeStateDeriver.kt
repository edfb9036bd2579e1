package org.dalbelio.phonesentry.privileged

/**
 * Derives [PrivilegeState] from [PrivilegeInputs] as a pure function of its input.
 *
 * Order:
 * 1. Not installed → [PrivilegeState.NotInstalled].
 * 2. Binder not alive → [PrivilegeState.NotRunning].
 * 3. A known version below [MIN_SUPPORTED_VERSION] → [PrivilegeState.PreV11].
 * 4. Permission not granted → [PrivilegeState.PermissionRequired].
 * 5. Otherwise [PrivilegeState.Ready] — with the real uid. A uid other than [SHELL_UID] is
 *    [PrivilegeState.Ready.isExpectedShellUid] == false rather than rejected here; the guidance
 *    copy decides how to present that.
 */
object PrivilegeStateDeriver {
    /** The version value meaning Shizuku has not reported its version. */
    const val VERSION_UNKNOWN = -1
    /** The lowest Shizuku version this app supports. */
    const val MIN_SUPPORTED_VERSION = 11

    /** The shell user's uid, the expected Shizuku client context. */
    const val SHELL_UID = 2000

    /**
     * The first matching branch wins, so a dead binder reads NotRunning even when version or
     * permission would also fail.
     */
    fun derive(inputs: PrivilegeInputs): PrivilegeState = when {
        !inputs.installed -> PrivilegeState.NotInstalled
        !inputs.binderAlive -> PrivilegeState.NotRunning
        // A negative version (such as VERSION_UNKNOWN) is not known to be too old, so only
        // non-negative versions below MIN_SUPPORTED_VERSION count as PreV11.
        inputs.version in 0 until MIN_SUPPORTED_VERSION -> PrivilegeState.PreV11
        // Version here is -1 or at least 11. For example, 10 stops at PreV11, while -1 falls
        // through.
        !inputs.permissionGranted -> PrivilegeState.PermissionRequired
        else -> PrivilegeState.Ready(uid = inputs.uid, version = inputs.version)
    }
}
