package org.dalbelio.phonesentry.sysprobe

/**
 * Thin facade over the JNI library [LIBRARY_NAME]. This object only declares the external
 * surface, loads the shared object, and turns every native failure (missing library or a
 * throwing call) into a safe fallback result.
 */
object NativeProbe {

    private const val LIBRARY_NAME = "pbwcsysprobe"
    private const val UNAVAILABLE = "native unavailable (lib$LIBRARY_NAME.so not loaded)"

    /**
     * Evaluated once, when the object is first used. runCatching also catches the
     * UnsatisfiedLinkError that a missing .so throws, so a failed load leaves loaded false instead
     * of crashing.
     */
    private val loaded: Boolean = runCatching { System.loadLibrary(LIBRARY_NAME) }.isSuccess

    /** True only when the shared object loaded; every public member is safe regardless. */
    fun isAvailable(): Boolean = loaded

    fun describe(): String {
        if (!loaded) return UNAVAILABLE
        return runCatching { nativeDescribe() }.getOrDefault(UNAVAILABLE)
    }

    fun visibleProcessCount(): Int {
        // -1 means no answer (library not loaded or the call threw), which keeps it distinct from
        // a real count of zero.
        if (!loaded) return -1
        return runCatching { nativeVisibleProcessCount() }.getOrDefault(-1)
    }

    /**
     * One synchronous native CPU sample. Null when the library is unavailable or the call fails.
     */
    fun sampleCpuSnapshot(): String? {
        if (!loaded) return null
        return runCatching { nativeSampleCpuSnapshot() }.getOrNull()
    }

    private external fun nativeDescribe(): String

    private external fun nativeVisibleProcessCount(): Int

    private external fun nativeSampleCpuSnapshot(): String
}
