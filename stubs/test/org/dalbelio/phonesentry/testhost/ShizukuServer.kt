// Stand-in for the Shizuku server (the privileged Shizuku app's binder, moe.shizuku.server.IShizukuService)
// that the served rikka.shizuku API talks to. It answers only what the app calls: version, uid, the self-permission
// check and request (the answer goes back to the app's request-permission listener), remote transactions sent through
// ShizukuBinderWrapper to the `package` service (getApplicationEnabledSetting, setApplicationEnabledSetting,
// checkPermission) and to `permissionmgr` (revokeRuntimePermission), read from and applied to Robolectric's package
// manager, and user-service binding (the service class created in this process, its binder handed back).
// It grants nothing by itself: the test sets [granted] and the user's answer to a request ([allowOnRequest]).
package org.dalbelio.phonesentry.testhost

import android.content.ComponentName
import android.content.Context
import android.content.pm.IPackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager
import android.os.UserHandle
import android.permission.IPermissionManager
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers.createNullProxy
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as K

class ShizukuServer(private val context: Context) : IShizukuService.Stub(), AutoCloseable {
    /** Whether the app holds Shizuku's permission. */
    @Volatile var granted = false

    /** What the user answers in Shizuku's dialog when the app requests permission. */
    @Volatile var allowOnRequest = false

    private var application: IShizukuApplication? = null
    private val pm get() = context.packageManager

    /**
     * The server runs: its binder reaches the API the way Shizuku's provider hands it over. Robolectric lists no
     * `package` service, so one is registered for the API to wrap; its calls come here, never to that binder.
     */
    fun start() {
        if (ServiceManager.getService("package") == null) {
            ShadowServiceManager.addBinderService("package", IPackageManager::class.java, createNullProxy(IPackageManager::class.java))
        }
        Shizuku.onBinderReceived(this, context.packageName)
    }

    /** The server goes away; the API's static state is cleared for the next test in this JVM. */
    override fun close() {
        Shizuku.onBinderReceived(null, context.packageName)
        val api = Shizuku::class.java
        for (name in listOf("permissionGranted", "shouldShowRequestPermissionRationale", "preV11", "binderReady")) {
            api.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        for (name in listOf("RECEIVED_LISTENERS", "DEAD_LISTENERS", "PERMISSION_LISTENERS")) {
            (api.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
    }

    override fun getVersion() = K.SERVER_VERSION
    /**
     * The uid is always 2000 (shell); the real server reports its own uid, which is 0 when it runs
     * as root.
     */
    override fun getUid() = SHELL_UID
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(K.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putInt(K.BIND_APPLICATION_SERVER_VERSION, K.SERVER_VERSION)
            putInt(K.BIND_APPLICATION_SERVER_PATCH_VERSION, K.SERVER_PATCH_VERSION)
            putBoolean(K.BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun requestPermission(requestCode: Int) {
        // No dialog is shown and the answer comes at once from allowOnRequest; the real server
        // asks the user and replies later.
        granted = allowOnRequest
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean(K.REQUEST_PERMISSION_REPLY_ALLOWED, granted) },
        )
    }

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable(K.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
        // The service class is built here with its no-argument constructor, and all other options
        // are ignored; the real server starts it in a separate process under its own uid and then
        // returns its binder.
        conn.connected(Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder)
        return 0
    }

    // The in-process service is dropped, never destroyed: its destroy() would end this JVM.
    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = 0

    /** Shizuku's transactRemote: a system-service call wrapped by ShizukuBinderWrapper, answered here. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != K.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(K.BINDER_DESCRIPTOR)
        if (!granted) throw SecurityException("Permission Denial: ${context.packageName} is not granted")
        // The target binder is read and dropped: the real server forwards the transaction to it,
        // while here only the four calls below are answered from Robolectric's package manager,
        // and any other call throws.
        data.readStrongBinder()
        val call = data.readInt()
        data.readInt()
        val start = data.dataPosition()
        val toPackage = runCatching { data.enforceInterface("android.content.pm.IPackageManager") }.isSuccess
        if (!toPackage) {
            data.setDataPosition(start)
            data.enforceInterface("android.permission.IPermissionManager")
        }
        val out = reply!!
        when {
            toPackage && call == txn(IPackageManager.Stub::class.java, "getApplicationEnabledSetting") -> {
                val pkg = data.readString()
                // The user id is read and ignored, so the answer always comes from this context's
                // package manager.
                data.readInt()
                out.writeNoException()
                out.writeInt(pm.getApplicationEnabledSetting(pkg!!))
            }
            toPackage && call == txn(IPackageManager.Stub::class.java, "setApplicationEnabledSetting") -> {
                val pkg = data.readString()!!
                val state = data.readInt()
                // Only the package, state and flags are used; any arguments after flags are not
                // read.
                pm.setApplicationEnabledSetting(pkg, state, data.readInt())
                out.writeNoException()
            }
            toPackage && call == txn(IPackageManager.Stub::class.java, "checkPermission") -> {
                val permission = data.readString()!!
                val pkg = data.readString()!!
                out.writeNoException()
                out.writeInt(pm.checkPermission(permission, pkg))
            }
            !toPackage && call == txn(IPermissionManager.Stub::class.java, "revokeRuntimePermission") -> {
                val pkg = data.readString()!!
                val permission = data.readString()!!
                // The reason string is read and dropped.
                data.readString()
                pm.revokeRuntimePermission(pkg, permission, UserHandle.of(data.readInt()))
                out.writeNoException()
            }
            else -> throw UnsupportedOperationException("call $call is not served by this stand-in")
        }
        return true
    }

    /**
     * This and the methods below always throw, where the real server carries them out, for example
     * starting a process for newProcess.
     */
    override fun checkPermission(permission: String?) = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int) = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int) = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()

    private companion object {
        const val SHELL_UID = 2000

        fun txn(stub: Class<*>, method: String): Int =
            stub.getDeclaredField("TRANSACTION_$method").apply { isAccessible = true }.getInt(null)
    }
}
