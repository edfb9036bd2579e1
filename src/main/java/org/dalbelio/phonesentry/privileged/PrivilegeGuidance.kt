/*
 * Turns the PrivilegeState that PrivilegeStateDeriver produces into the GuidanceCopy the screen
 * shows, pairing each state with a button action and its label. Only Ready carries data, and only
 * Ready gets action NONE with a null label. Its uid picks the wording: 2000 gives "Shizuku is
 * ready", while any other uid, such as 0, gives the "unexpected user" headline and detail.
 */
package org.dalbelio.phonesentry.privileged

/**
 * Maps each [PrivilegeState] to plain-English guidance: a headline, a detail, and the next-step
 * action the user can take, if any.
 */
object PrivilegeGuidance {
    /**
     * The when has no else branch, so it must cover every PrivilegeState; adding a new state stops
     * compilation until it has copy here.
     */
    fun forState(state: PrivilegeState): GuidanceCopy = when (state) {
        PrivilegeState.NotInstalled -> GuidanceCopy(
            headline = "Shizuku is not installed",
            detail = "The disable features need Shizuku, which runs privileged commands as the " +
                "shell user (uid 2000) — not root. Install the GitHub build (not the Play build): " +
                "it is the one that supports newer Android versions.",
            action = GuidanceAction.INSTALL_SHIZUKU,
            actionLabel = "Get Shizuku on GitHub",
        )
        // The deriver returns this when Shizuku is installed but its binder is not alive.
        PrivilegeState.NotRunning -> GuidanceCopy(
            headline = "Shizuku is installed but not running",
            detail = "Shizuku's service stops at every reboot. Open Shizuku and start it over " +
                "wireless debugging, then come back — nothing here can run until its service is " +
                "active. This is normal, not an error.",
            action = GuidanceAction.OPEN_SHIZUKU,
            actionLabel = "Open Shizuku",
        )
        // Only versions 0 through 10 reach this case; a negative, unreported version skips it and
        // falls through to the permission check.
        PrivilegeState.PreV11 -> GuidanceCopy(
            headline = "Shizuku is out of date",
            detail = "This version of Shizuku is too old for the interface this app uses. " +
                "Update Shizuku to version 11 or newer, then start its service again.",
            action = GuidanceAction.UPDATE_SHIZUKU,
            actionLabel = "Update Shizuku",
        )
        // Reached only after the install, running and version checks pass and permission is still
        // missing.
        PrivilegeState.PermissionRequired -> GuidanceCopy(
            headline = "Permission needed",
            detail = "Shizuku is running. Grant this app permission to use it so it can read each " +
                "package's real enabled state. You can revoke this at any time from Shizuku.",
            action = GuidanceAction.REQUEST_PERMISSION,
            actionLabel = "Grant permission",
        )
        is PrivilegeState.Ready -> GuidanceCopy(
            headline = if (state.isExpectedShellUid) "Shizuku is ready" else "Shizuku is ready (unexpected user)",
            detail = if (state.isExpectedShellUid) {
                "Connected as the shell user (uid ${state.uid}), Shizuku version ${state.version}. " +
                    "Privileged reads are available. Nothing is changed on your device by this " +
                    "milestone — it only reads."
            } else {
                "Connected, but privileged calls are running as uid ${state.uid}, not the " +
                    "expected shell uid 2000. This is unusual; proceed with care. This milestone " +
                    "still only reads."
            },
            action = GuidanceAction.NONE,
            actionLabel = null,
        )
    }
}
