package org.dalbelio.phonesentry.privileged

import android.content.pm.IPackageManager
import android.content.pm.PackageManager
import android.os.Process

import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

/**
 * Shizuku-backed reader of a package's enabled state. It calls the system
 * [IPackageManager] binder through Shizuku and reads the state via
 * `getApplicationEnabledSetting`.
 *
 * The seams ([binderAlive], [permitted], [packageManager]) are injectable and default
 * to the real Shizuku / `IPackageManager` calls, so the reader is constructible
 * off-device. Any failure reads as the raw value -1.
 */
class PrivilegedPackageReader(
    private val binderAlive: () -> Boolean = { Shizuku.pingBinder() },
    private val permitted: () -> Boolean = {
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    },
    private val packageManager: () -> IPackageManager = { defaultPackageManager() },
) {

    // Any exception from either seam counts as "cannot read". `permitted` is consulted only when
    // the binder answers, because `&&` short-circuits.
    fun canRead(): Boolean =
        runCatching { binderAlive() && permitted() }.getOrDefault(false)

    fun readEnabledState(packageName: String): PrivilegedEnabledReading {
        if (!canRead()) {
            // Without privilege, the caller gets the same -1 reading that a failed call yields, so
            // "unknown" has one shape.
            return EnabledStateInterpreter.interpret(EnabledStateInterpreter.READ_UNAVAILABLE)
        }
        val raw = runCatching {
            val pm = packageManager()
            // The method is found by name with the (String, int) signature. A missing method, a
            // failed invoke or a null/non-Int result all throw inside runCatching and become -1.
            val m = pm.javaClass.getMethod(
                "getApplicationEnabledSetting",
                String::class.java,
                Int::class.javaPrimitiveType,
            )
            m.invoke(pm, packageName, USER_ID) as Int
        }.getOrDefault(EnabledStateInterpreter.READ_UNAVAILABLE)
        return EnabledStateInterpreter.interpret(raw)
    }

    private companion object {
        /**
         * Example: uid 1010123 / 100000 gives user 10, and uid 10123 gives user 0.
         */
        private const val PER_USER_RANGE = 100000
        private const val SERVICE_PACKAGE = "package"

        /** The Android user this process runs as (uid / per-user range). */
        val USER_ID = Process.myUid() / PER_USER_RANGE

        /** Real call path: a binder through Shizuku's `ShizukuBinderWrapper` to the system service. */
        fun defaultPackageManager(): IPackageManager =
            IPackageManager.Stub.asInterface(
                ShizukuBinderWrapper(SystemServiceHelper.getSystemService(SERVICE_PACKAGE)),
            )
    }
}
