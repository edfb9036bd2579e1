package org.dalbelio.phonesentry.privileged

import java.lang.reflect.InvocationTargetException

/**
 * Reads the enabled setting of [packageName] for the given user.
 */
fun interface EnabledSettingReader {
    /**
     * Reflection failures are declared, so Java callers must handle a failed lookup.
     */
    @Throws(
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun read(packageName: String, userId: Int): Int
}
