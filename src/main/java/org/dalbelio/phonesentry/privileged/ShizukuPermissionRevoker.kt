/*
 * Revokes a runtime permission held by another package through a system binder wrapped by Shizuku,
 * then reads the grant back to check that the revoke took effect. revokeRuntimePermission runs its
 * checks in a fixed order: the admission gate, then Shizuku availability, then the injected
 * revoker, then the injected grant reader. A failure at each stage throws its own exception. The
 * default revoker and reader live in the companion object and resolve the permission and package
 * manager services by reflection.
 */
package org.dalbelio.phonesentry.privileged

import android.content.pm.IPackageManager
import android.content.pm.PackageManager
import android.os.IBinder
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

/**
 * Shizuku-backed revoker of runtime permissions via the privileged
 * `IPermissionManager.revokeRuntimePermission`. Every revoke re-applies the admission
 * gate [RevocablePermissions] and is accepted only after a read-back shows the
 * permission is no longer granted.
 *
 * No AOSP permission-manager type is referenced directly; the calls are made
 * reflectively, and a failed or missing call surfaces as [MutationRefusedException].
 */
class ShizukuPermissionRevoker(
    private val selfPackage: String,
    private val binderAlive: () -> Boolean = { Shizuku.pingBinder() },
    private val permitted: () -> Boolean =
        { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED },
    private val revoker: RuntimePermissionRevoker = ReflectiveRevoker,
    private val grantReader: RuntimePermissionGrantReader = ReflectiveGrantReader,
) {

    // Any exception thrown by the injected lambdas counts as false rather than propagating.
    fun canRevoke(): Boolean =
        runCatching { binderAlive() && permitted() }.getOrDefault(false)

    fun revokeRuntimePermission(packageName: String, permission: String) {
        // The gate runs before the privilege check, so a refused package and permission pair is
        // reported even when Shizuku is unavailable.
        RevocablePermissions.refusalReason(packageName, permission, selfPackage)?.let {
            throw PermissionRevokeRefusedException(permission, it)
        }
        if (!canRevoke()) {
            throw PrivilegeUnavailableException(
                "Shizuku binder absent or permission not granted; cannot revoke $permission.",
            )
        }
        // Whatever the revoker throws, including a reflective wrapper exception, is rethrown as
        // MutationRefusedException carrying only the throwable's class name.
        runCatching { revoker.revoke(packageName, permission, USER_ID) }.onFailure {
            throw MutationRefusedException(packageName, "The system refused to revoke $permission (${it.javaClass.simpleName}).")
        }
        // Re-read: a successful reflective call is not enough — confirm the grant is gone.
        val stillGranted = runCatching { grantReader.isGranted(packageName, permission, USER_ID) }.getOrDefault(true)
        // If the read-back itself fails, getOrDefault(true) treats the permission as still
        // granted, so an unverifiable revoke is reported as a failure.
        if (stillGranted) {
            throw MutationRefusedException(packageName, "Revoke of $permission did not take effect (still granted).")
        }
    }

    private companion object {
        const val PERMISSION_SERVICE = "permissionmgr"
        const val PACKAGE_SERVICE = "package"
        const val PERMISSION_MANAGER_STUB = "android.permission.IPermissionManager\$Stub"
        /**
         * Both the revoke and the read-back target user 0 only.
         */
        const val USER_ID = 0
        const val PERSISTENT_DEVICE_ID_DEFAULT = "default:0"
        const val REVOKE_REASON = "user revoked via Phone Sentry auditor"

        val ReflectiveRevoker: RuntimePermissionRevoker = RuntimePermissionRevoker { pkg, perm, user ->
            val pm = permissionManager()
            // Candidate signatures, tried in order: deviceId + reason, then reason, then bare.
            val candidates = listOf(
                arrayOf<Class<*>>(
                    String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType!!, String::class.java,
                ) to arrayOf<Any?>(pkg, perm, PERSISTENT_DEVICE_ID_DEFAULT, user, REVOKE_REASON),
                arrayOf<Class<*>>(
                    String::class.java, String::class.java, Int::class.javaPrimitiveType!!, String::class.java,
                ) to arrayOf<Any?>(pkg, perm, user, REVOKE_REASON),
                arrayOf<Class<*>>(
                    String::class.java, String::class.java, Int::class.javaPrimitiveType!!,
                ) to arrayOf<Any?>(pkg, perm, user),
            )
            // Holds the most recent invocation failure so that it, rather than a lookup failure,
            // is what finally gets thrown.
            var last: Throwable? = null
            for ((types, args) in candidates) {
                // getMethod needs an exact parameter match, including the primitive int, so a
                // signature absent on this device is skipped. For example, if the five-argument
                // invoke throws, the four-argument form is absent and the three-argument form
                // succeeds, the revoke returns normally.
                val m = runCatching { pm.javaClass.getMethod("revokeRuntimePermission", *types) }.getOrNull() ?: continue
                runCatching { m.invoke(pm, *args) }
                    .onSuccess { return@RuntimePermissionRevoker }
                    .onFailure { last = it }
            }
            // This is reached only when no candidate succeeded. It throws NoSuchMethodException if
            // no signature was found, otherwise the last invocation error.
            throw last ?: NoSuchMethodException("revokeRuntimePermission not found on IPermissionManager")
        }

        val ReflectiveGrantReader: RuntimePermissionGrantReader = RuntimePermissionGrantReader { pkg, perm, user ->
            val service = SystemServiceHelper.getSystemService(PACKAGE_SERVICE)
            val pm = IPackageManager.Stub.asInterface(ShizukuBinderWrapper(service))
            // checkPermission takes the permission before the package, which is the reverse of the
            // revoke argument order.
            val result = pm.javaClass
                .getMethod("checkPermission", String::class.java, String::class.java, Int::class.javaPrimitiveType)
                .invoke(pm, perm, pkg, user) as Int
            result == PackageManager.PERMISSION_GRANTED
        }

        private fun permissionManager(): Any {
            val service: IBinder = SystemServiceHelper.getSystemService(PERMISSION_SERVICE)
            val stubClass = Class.forName(PERMISSION_MANAGER_STUB)
            val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
            // asInterface is static, so it is invoked with a null receiver. Wrapping the binder in
            // ShizukuBinderWrapper sends its transactions through Shizuku.
            return asInterface.invoke(null, ShizukuBinderWrapper(service))
                ?: error("IPermissionManager.asInterface returned null")
        }
    }
}
