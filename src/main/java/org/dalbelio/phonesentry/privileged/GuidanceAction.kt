package org.dalbelio.phonesentry.privileged

/** What the "next step" button does for a given [PrivilegeState] — see [PrivilegeGuidance]. */
enum class GuidanceAction {
    INSTALL_SHIZUKU,
    OPEN_SHIZUKU,
    UPDATE_SHIZUKU,
    REQUEST_PERMISSION,
    /**
     * NONE goes with a null actionLabel, so Ready shows no next-step button.
     */
    NONE,
}
