package org.dalbelio.phonesentry.privileged

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import rikka.shizuku.Shizuku

/**
 * Wraps the Shizuku client lifecycle and exposes [PrivilegeState].
 *
 * Construct with a [Context]; the class subscribes to
 * Shizuku binder-lifecycle callbacks on [start] and unsubscribes on
 * [stop]. The state is derived through [PrivilegeStateDeriver], and
 * [onTransition] fires only when the derived state changes.
 */
class ShizukuPrivilegeManager(
    private val context: Context,
    private val onTransition: (PrivilegeState, PrivilegeState) -> Unit = { _, _ -> },
    private val onPermissionResult: (granted: Boolean) -> Unit = {},
) {
    // Starts as NotInstalled, so the first refresh reports a transition only if the derived state
    // differs from it.
    private val _state = MutableStateFlow<PrivilegeState>(PrivilegeState.NotInstalled)

    /** Current derived [PrivilegeState]. Updated by Shizuku lifecycle listeners and [refresh]. */
    val state: StateFlow<PrivilegeState> = _state.asStateFlow()

    // Listeners are kept as fields so stop() can remove the exact instances start() added.
    private val binderReceived = Shizuku.OnBinderReceivedListener { refresh() }
    private val binderDead = Shizuku.OnBinderDeadListener { refresh() }
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { code, grantResult ->
        if (code == PERMISSION_REQUEST_CODE) {
            // Results for other request codes are ignored here, but state is still refreshed.
            onPermissionResult(grantResult == PackageManager.PERMISSION_GRANTED)
        }
        refresh()
    }

    /** Register Shizuku listeners and compute the initial state. */
    fun start() {
        // If one registration throws, the remaining ones are skipped; refresh still runs.
        runCatching {
            // The sticky variant calls back immediately when the binder is already available.
            Shizuku.addBinderReceivedListenerSticky(binderReceived)
            Shizuku.addBinderDeadListener(binderDead)
            Shizuku.addRequestPermissionResultListener(permissionResult)
        }
        refresh()
    }

    /** Unregister all listeners. Safe to call before [start]. */
    fun stop() {
        runCatching {
            Shizuku.removeBinderReceivedListener(binderReceived)
            Shizuku.removeBinderDeadListener(binderDead)
            Shizuku.removeRequestPermissionResultListener(permissionResult)
        }
    }

    /** Re-reads Shizuku state and updates [state], invoking [onTransition]
     *  only if the derived state actually changed. */
    fun refresh() {
        val next = PrivilegeStateDeriver.derive(observe())
        val prev = _state.value
        if (prev != next) {
            _state.value = next
            // The state is already updated; a throwing callback cannot roll it back or break the
            // caller.
            runCatching { onTransition(prev, next) }
        }
    }

    /** Prompt the user for the Shizuku permission. No-op if the Shizuku
     *  binder is not reachable, or if Shizuku is pre-v11. */
    fun requestPermission() {
        // Pre-v11 Shizuku has no permission request flow, so nothing is asked.
        if (!pingBinder()) return
        runCatching {
            if (!Shizuku.isPreV11()) {
                Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            }
        }
    }

    private fun observe(): PrivilegeInputs {
        val installed = isShizukuInstalled()
        val running = pingBinder()
        // Without a live binder no further Shizuku call is made; version and uid are reported as
        // -1.
        if (!running) {
            return PrivilegeInputs(
                installed = installed,
                binderAlive = false,
                version = PrivilegeStateDeriver.VERSION_UNKNOWN,
                permissionGranted = false,
                uid = UID_UNKNOWN,
            )
        }
        val version = runCatching { Shizuku.getVersion() }.getOrDefault(PrivilegeStateDeriver.VERSION_UNKNOWN)
        // Versions below 11 are reported as lacking permission without querying.
        val hasPermission = if (version >= PrivilegeStateDeriver.MIN_SUPPORTED_VERSION) {
            runCatching {
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
            }.getOrDefault(false)
        } else {
            false
        }
        val uid = runCatching { Shizuku.getUid() }.getOrDefault(UID_UNKNOWN)
        return PrivilegeInputs(
            installed = installed,
            binderAlive = true,
            version = version,
            permissionGranted = hasPermission,
            uid = uid,
        )
    }

    private fun pingBinder(): Boolean =
        runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    private fun isShizukuInstalled(): Boolean = runCatching {
        // An absent package throws NameNotFoundException, which maps to false.
        context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0)
        true
    }.getOrDefault(false)

    companion object {
        const val PERMISSION_REQUEST_CODE = 4001
        private const val UID_UNKNOWN = -1
        const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    }
}
