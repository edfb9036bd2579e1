package org.dalbelio.phonesentry.backup

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony

/**
 * Reads the runtime-permission and role state a backup snapshot needs.
 * The snapshot is point-in-time; grants are revocable in settings at any moment.
 */
object BackupPermissions {

    /**
     * The arguments are positional, so their order must match the PermissionSnapshot constructor's
     * parameters.
     */
    fun snapshot(context: Context): PermissionSnapshot = PermissionSnapshot(
        granted(context, Manifest.permission.READ_CONTACTS),
        granted(context, Manifest.permission.WRITE_CONTACTS),
        granted(context, Manifest.permission.READ_CALENDAR),
        granted(context, Manifest.permission.WRITE_CALENDAR),
        granted(context, Manifest.permission.READ_SMS),
        granted(context, Manifest.permission.READ_CALL_LOG),
        granted(context, Manifest.permission.WRITE_CALL_LOG),
        isDefaultSmsApp(context),
    )

    fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** True iff this app currently holds the SMS role (default SMS app). */
    fun isDefaultSmsApp(context: Context): Boolean =
        Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    /**
     * Intent that opens the system "choose default SMS app" role picker, or null
     * when the role is unavailable on this device.
     */
    fun smsRoleIntent(context: Context): Intent? {
        // Returns null when the RoleManager service is absent, so callers must handle a missing
        // intent.
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        // A device without the SMS role gets no intent rather than one the system cannot fulfil.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) return null
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
    }
}
