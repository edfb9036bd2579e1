package org.dalbelio.phonesentry.privileged

import java.lang.reflect.InvocationTargetException

/**
 * Writes a package's enabled setting through the privileged package manager. This is the one
 * call behind both Disable and Re-enable, kept behind an interface so every path that reaches it
 * stays easy to audit.
 */
fun interface EnabledSettingWriter {
    /**
     * Reflection failures are declared so that callers must handle them. A failure is thrown,
     * never returned.
     */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun write(packageName: String, newState: Int, flags: Int, userId: Int, callingPackage: String)
}
