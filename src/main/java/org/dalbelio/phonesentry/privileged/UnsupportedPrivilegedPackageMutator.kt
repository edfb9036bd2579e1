/*
 * Implements PrivilegedPackageMutator with grant, app-op and enable-state methods that all throw
 * UnsupportedOperationException with one shared message.
 */
package org.dalbelio.phonesentry.privileged

/** Stub mutator whose every call throws [UnsupportedOperationException]. */
object UnsupportedPrivilegedPackageMutator : PrivilegedPackageMutator {
    private const val MESSAGE =
        "State-changing privileged calls are not implemented by this mutator."

    /**
     * The Nothing return type lets callers' code after the call be treated as unreachable.
     */
    override fun grantRuntimePermission(packageName: String, permission: String): Nothing {
        throw UnsupportedOperationException(MESSAGE)
    }

    override fun setAppOpMode(packageName: String, op: Int, mode: Int): Nothing {
        throw UnsupportedOperationException(MESSAGE)
    }

    override fun setApplicationEnabled(packageName: String, enabledSetting: Int): Nothing {
        throw UnsupportedOperationException(MESSAGE)
    }
}
