package org.dalbelio.phonesentry.privileged

/** Every distinct way Shizuku can present itself to this app. */
sealed interface PrivilegeState {
    data object NotInstalled : PrivilegeState
    data object NotRunning : PrivilegeState
    data object PreV11 : PrivilegeState
    data object PermissionRequired : PrivilegeState
    /**
     * Any uid is kept. A non-shell uid is flagged here, not rejected: 2000 gives true, 0 gives
     * false.
     */
    data class Ready(val uid: Int, val version: Int) : PrivilegeState {
        val isExpectedShellUid: Boolean get() = uid == PrivilegeStateDeriver.SHELL_UID
    }
}
