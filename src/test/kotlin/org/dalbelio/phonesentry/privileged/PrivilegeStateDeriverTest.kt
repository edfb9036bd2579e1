/*
 * Checks that PrivilegeStateDeriver reports the first failed precondition, in order: installed,
 * running, version at least 11, permission granted, then Ready carrying the uid and version. Each
 * case also fails every later check, so the expected state shows that the earliest failure wins.
 */
package org.dalbelio.phonesentry.privileged

import org.junit.Assert.assertEquals
import org.junit.Test

class PrivilegeStateDeriverTest {
    /**
     * The defaults describe a ready setup (version 13, uid 2000), so each call changes only the
     * inputs it names.
     */
    private fun derive(installed: Boolean = true, alive: Boolean = true, version: Int = 13, granted: Boolean = true, uid: Int = 2000) =
        PrivilegeStateDeriver.derive(PrivilegeInputs(installed, alive, version, granted, uid))

    @Test
    fun firstFailingPreconditionDecidesTheState() {
        assertEquals(PrivilegeState.NotInstalled, derive(installed = false, alive = false, granted = false))
        assertEquals(PrivilegeState.NotRunning, derive(alive = false, version = 10, granted = false))
        assertEquals(PrivilegeState.PreV11, derive(version = 10, granted = false))
        assertEquals(PrivilegeState.PermissionRequired, derive(granted = false))
        // An unknown version (-1) is not treated as too old.
        assertEquals(PrivilegeState.PermissionRequired, derive(version = -1, granted = false))
        val ready = derive(version = 11)
        assertEquals(PrivilegeState.Ready(uid = 2000, version = 11), ready)
        // Uid 2000 counts as the expected shell uid and uid 0 does not.
        assertEquals(true, (ready as PrivilegeState.Ready).isExpectedShellUid)
        assertEquals(false, (derive(uid = 0) as PrivilegeState.Ready).isExpectedShellUid)
    }
}
