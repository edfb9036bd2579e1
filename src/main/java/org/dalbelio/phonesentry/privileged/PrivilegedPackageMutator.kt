package org.dalbelio.phonesentry.privileged

/** Seam over the privileged calls that change a package's state. */
interface PrivilegedPackageMutator {
    /**
     * Takes a raw enabled-setting integer, not a PackageEnabledState.
     */
    fun setApplicationEnabled(packageName: String, enabledSetting: Int)
    fun grantRuntimePermission(packageName: String, permission: String)

    /** Sets one app op to the given mode for one package. */
    fun setAppOpMode(packageName: String, op: Int, mode: Int)
}
