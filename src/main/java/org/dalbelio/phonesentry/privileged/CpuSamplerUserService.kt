package org.dalbelio.phonesentry.privileged

import kotlin.system.exitProcess
import org.dalbelio.phonesentry.sysprobe.NativeProbe

/**
 * Prefers [NativeProbe.sampleCpuSnapshot]. Falls back to ProcFsCpuReader if
 * that throws or yields a blank result, and further returns a header-only
 * blob if even that throws — so the AIDL call never throws.
 */
class CpuSamplerUserService : ICpuSamplerService.Stub() {
    override fun sampleSnapshot(): String {
        val native = runCatching { NativeProbe.sampleCpuSnapshot() }.getOrNull()
        // A blank native snapshot counts as failure, so the procfs reader is tried instead.
        if (!native.isNullOrBlank()) return native
        return runCatching { ProcFsCpuReader.snapshot() }
            .getOrElse { HEADER_ONLY_FALLBACK }
    }

    override fun destroy() {
        // Ends the whole service process rather than only releasing this binder object.
        exitProcess(0)
    }

    private companion object {
        const val HEADER_ONLY_FALLBACK = "clk_tck=0 ncpu=1\n"
    }
}
