package org.dalbelio.phonesentry.privileged

import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * Exempts this process from hidden-API restrictions so the reflection used by the privileged
 * calls can reach hidden framework classes. This is a global, process-wide exemption.
 */
object PrivilegeBootstrap {
    /**
     * Call this before the first reflective privileged call. If the exemption fails, the later
     * hidden-API lookups may fail instead.
     */
    fun allowHiddenApis() {
        // The empty prefix matches every signature; a failure here is deliberately ignored.
        runCatching { HiddenApiBypass.addHiddenApiExemptions("") }
    }
}
