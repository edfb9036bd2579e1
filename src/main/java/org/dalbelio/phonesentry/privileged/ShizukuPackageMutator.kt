package org.dalbelio.phonesentry.privileged

import android.content.pm.IPackageManager
import android.content.pm.PackageManager

import org.dalbelio.phonesentry.model.DisableSafetyGuard

import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

/**
 * Shizuku-backed [PrivilegedPackageMutator]. Only [setApplicationEnabled] is
 * implemented; the app-op / runtime-permission methods throw
 * [UnsupportedOperationException]. The call path is isolated here — callers depend on
 * [PrivilegedPackageMutator], not on Shizuku or reflection.
 *
 * `setApplicationEnabled(packageName, enabledSetting)`:
 *  - refuses packages rejected by [DisableSafetyGuard], throwing [DenylistedPackageException];
 *  - refuses any change when the Shizuku binder is absent or permission is not granted,
 *    throwing [PrivilegeUnavailableException].
 *
 * After the write it reads the real enabled state back and verifies it took effect,
 * throwing [MutationRefusedException] otherwise.
 */
class ShizukuPackageMutator(
    private val binderAlive: () -> Boolean = { Shizuku.pingBinder() },
    private val permitted: () -> Boolean = {
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    },
    private val writer: EnabledSettingWriter = ReflectiveWriter,
    private val reader: EnabledSettingReader = ReflectiveReader,
) : PrivilegedPackageMutator {

    // Declared Nothing: both unimplemented operations always throw.
    override fun grantRuntimePermission(packageName: String, permission: String): Nothing =
        throw UnsupportedOperationException(NOT_IMPLEMENTED)

    override fun setAppOpMode(packageName: String, op: Int, mode: Int): Nothing =
        throw UnsupportedOperationException(NOT_IMPLEMENTED)

    override fun setApplicationEnabled(packageName: String, enabledSetting: Int) {
        // The denylist check runs before the privilege check, so a protected package gets
        // DenylistedPackageException even when Shizuku is down.
        DisableSafetyGuard.refusalReason(packageName)?.let {
            throw DenylistedPackageException(packageName, it)
        }
        // Exceptions from either seam count as no handle. `permitted` runs only when the binder
        // answers.
        val handlePresent = runCatching { binderAlive() && permitted() }
            .getOrDefault(false)
        if (!handlePresent) {
            throw PrivilegeUnavailableException(
                "Shizuku binder absent or permission not granted; cannot change $packageName.",
            )
        }

        // Any writer failure, including reflection errors, becomes MutationRefusedException naming
        // the exception class. The throw inside onFailure escapes runCatching.
        runCatching {
            writer.write(packageName, enabledSetting, NO_FLAGS, SINGLE_USER, SHELL_PACKAGE)
        }.onFailure { e ->
            throw MutationRefusedException(
                packageName,
                "The system refused to change $packageName (${e.javaClass.simpleName}).",
            )
        }

        // Real post-state read-back proves the write took effect (no false success).
        val observed = runCatching { reader.read(packageName, SINGLE_USER) }
            .getOrDefault(EnabledStateInterpreter.READ_UNAVAILABLE)
        // Example: requesting 3 and reading back 0 throws "requested 3, observed 0". A read-back
        // that throws is reported as observed -1.
        if (observed != enabledSetting) {
            throw MutationRefusedException(
                packageName,
                "Change to $packageName did not take effect " +
                    "(requested $enabledSetting, observed $observed).",
            )
        }
    }

    private companion object {
        /** Real `setApplicationEnabledSetting` caller. */
        val ReflectiveWriter: EnabledSettingWriter =
            EnabledSettingWriter { pkg, enabledSetting, flags, userId, callingPackage ->
                val pm = packageManager()
                // The lookup needs the exact (String, int, int, int, String) signature.
                // NoSuchMethodException or an invoke failure surfaces through the caller's
                // runCatching.
                val m = pm.javaClass.getMethod(
                    "setApplicationEnabledSetting",
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                )
                m.invoke(pm, pkg, enabledSetting, flags, userId, callingPackage)
            }

        /** Real post-state read-back (`getApplicationEnabledSetting`). */
        val ReflectiveReader: EnabledSettingReader =
            EnabledSettingReader { pkg, userId ->
                val pm = packageManager()
                // A null or non-Int return throws here, and setApplicationEnabled reads that as
                // -1.
                val m = pm.javaClass.getMethod(
                    "getApplicationEnabledSetting",
                    String::class.java,
                    Int::class.javaPrimitiveType,
                )
                m.invoke(pm, pkg, userId) as Int
            }

        /** Real call path: a binder through Shizuku's `ShizukuBinderWrapper` to the system service. */
        fun packageManager(): IPackageManager =
            IPackageManager.Stub.asInterface(
                ShizukuBinderWrapper(SystemServiceHelper.getSystemService(SERVICE_PACKAGE)),
            )

        /**
         * "package" is the ServiceManager name of the package manager service.
         */
        private const val SERVICE_PACKAGE = "package"
        private const val SHELL_PACKAGE = "com.android.shell"
        /**
         * Both the write and the read-back use this user, so they always check the same user's
         * state.
         */
        private const val SINGLE_USER = 0
        private const val NO_FLAGS = 0
        private const val DISABLED_USER = PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER // 3
        private const val NOT_IMPLEMENTED =
            "grantRuntimePermission / setAppOpMode are not implemented."
    }
}
