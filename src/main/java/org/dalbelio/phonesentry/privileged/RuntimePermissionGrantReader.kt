package org.dalbelio.phonesentry.privileged

import java.lang.reflect.InvocationTargetException

/**
 * Reads whether a runtime permission is currently granted. Injected so callers can
 * be exercised with a fake.
 */
fun interface RuntimePermissionGrantReader {
    /** True when [permission] is currently granted to [packageName] for [userId]. */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun isGranted(packageName: String, permission: String, userId: Int): Boolean
}
