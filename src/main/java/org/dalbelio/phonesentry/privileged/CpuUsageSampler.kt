/*
 * A call to sample checks readiness, clamps the interval and hands off to runSample, which
 * suspends until SamplerConnection resumes its continuation or the bind timeout expires. The
 * connection's continuation field is the only state shared between that suspension and the Shizuku
 * callbacks. It is cleared on first use, so no callback resumes it twice. Once bound, two parsed
 * snapshots and the measured elapsed time go to CpuUsageCalculator, and each path after the bind
 * attempt calls unbind.
 */
package org.dalbelio.phonesentry.privileged

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.dalbelio.phonesentry.model.cpu.CpuSnapshotParser
import org.dalbelio.phonesentry.model.cpu.CpuUsageCalculator
import org.dalbelio.phonesentry.model.cpu.ProcCpuSnapshot
import rikka.shizuku.Shizuku

/**
 * Binds the Shizuku user service to take two CPU snapshots and returns per-UID CPU usage.
 *
 * - [canSample] is `false` when Shizuku is not ready; [sample] then returns
 *   [CpuSampleResult.NeedsShizuku].
 * - [sample] performs one bind-sample-sleep-sample-compute-unbind cycle and returns a
 *   sealed [CpuSampleResult]. The sleep happens in the caller process, not the user
 *   service.
 */
class CpuUsageSampler(
    private val context: Context,
    private val ready: () -> Boolean = { defaultReady() },
    private val bindTimeoutMillis: Long = DEFAULT_BIND_TIMEOUT_MILLIS,
) {

    // Wrapping the injected check means an exception from it counts as not ready instead of
    // escaping to the caller.
    fun canSample(): Boolean = runCatching { ready() }.getOrDefault(false)

    suspend fun sample(intervalMillis: Long = DEFAULT_INTERVAL_MILLIS): CpuSampleResult {
        if (!canSample()) return CpuSampleResult.NeedsShizuku
        // For example, a request of 100 becomes 500 and one of 20_000 becomes 10_000.
        val safeInterval = intervalMillis.coerceIn(MIN_INTERVAL_MILLIS, MAX_INTERVAL_MILLIS)
        val args = userServiceArgs()
        return try {
            runSample(args, safeInterval)
        } catch (cancellation: CancellationException) {
            // Cancellation of the caller propagates instead of becoming a result.
            throw cancellation
        } catch (throwable: Throwable) {
            // Only the exception's simple class name is kept as the reason, not its message.
            CpuSampleResult.Unavailable(throwable.javaClass.simpleName)
        }
    }

    private suspend fun runSample(
        args: Shizuku.UserServiceArgs,
        intervalMillis: Long,
    ): CpuSampleResult {
        val connection = SamplerConnection()
        val service = withTimeoutOrNull(bindTimeoutMillis) {
            suspendCancellableCoroutine<ICpuSamplerService?> { cont ->
                connection.continuation = cont
                runCatching { Shizuku.bindUserService(args, connection) }
                    .onFailure { if (cont.isActive) cont.resume(null) }
                // When the timeout cancels this suspension, the pending binding is released here.
                cont.invokeOnCancellation { runCatching { unbind(args, connection) } }
            }
        }
        // A null here covers a timeout, a thrown bind, a null or dead binder and an early
        // disconnect, so all of them report bind_timeout.
        if (service == null) {
            runCatching { unbind(args, connection) }
            return CpuSampleResult.Unavailable(reason = "bind_timeout")
        }
        try {
            return withContext(Dispatchers.IO) {
                // Elapsed time spans both snapshots and both parses, not just the delay. With a
                // 1_500 ms interval and slow snapshots it might read 1_580, and that measured
                // value, not the request, feeds the calculator.
                val wallStartMs = SystemClock.elapsedRealtime()
                val snapshot1 = CpuSnapshotParser.parse(service.sampleSnapshot())
                delay(intervalMillis)
                val snapshot2 = CpuSnapshotParser.parse(service.sampleSnapshot())
                val wallDtMs = SystemClock.elapsedRealtime() - wallStartMs
                buildSuccess(snapshot1, snapshot2, wallDtMs, intervalMillis)
            }
        } finally {
            runCatching { unbind(args, connection) }
        }
    }

    private fun buildSuccess(
        snapshot1: ProcCpuSnapshot,
        snapshot2: ProcCpuSnapshot,
        wallDtMs: Long,
        requestedIntervalMillis: Long,
    ): CpuSampleResult {
        val usage = CpuUsageCalculator.computeUidUsage(snapshot1, snapshot2, wallDtMs)
        return CpuSampleResult.Success(
            usages = usage,
            sampledProcessCount = snapshot2.samples.size,
            requestedIntervalMillis = requestedIntervalMillis,
            elapsedMillis = wallDtMs,
        )
    }

    private fun unbind(args: Shizuku.UserServiceArgs, connection: ServiceConnection) {
        runCatching { Shizuku.unbindUserService(args, connection, true) }
    }

    private fun userServiceArgs(): Shizuku.UserServiceArgs = Shizuku.UserServiceArgs(
        ComponentName(context.packageName, CpuSamplerUserService::class.java.name),
    )
        .daemon(false)
        .processNameSuffix(PROCESS_SUFFIX)
        .version(SERVICE_VERSION)
        .tag(SERVICE_TAG)

    private class SamplerConnection : ServiceConnection {
        // Holds the waiting continuation between bind and the first callback, then is set to null.
        var continuation: CancellableContinuation<ICpuSamplerService?>? = null
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val cont = continuation ?: return
            continuation = null
            val stub = runCatching {
                // A null binder, a failed ping or an exception from asInterface all yield null
                // instead of a stub.
                if (binder != null && binder.pingBinder()) ICpuSamplerService.Stub.asInterface(binder) else null
            }.getOrNull()
            if (cont.isActive) cont.resume(stub)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            val cont = continuation ?: return
            continuation = null
            // A disconnect before any connect resumes with null, so runSample reports it through
            // the same path as a timeout.
            if (cont.isActive) cont.resume(null)
        }
    }

    companion object {
        private const val SERVICE_VERSION = 1
        private const val SERVICE_TAG = "pbwc-cpu-sampler"
        private const val PROCESS_SUFFIX = "cpu_sampler"
        private const val DEFAULT_BIND_TIMEOUT_MILLIS = 8_000L
        const val DEFAULT_INTERVAL_MILLIS = 1_500L
        const val MIN_INTERVAL_MILLIS = 500L
        const val MAX_INTERVAL_MILLIS = 10_000L

        /**
         * Both a live Shizuku binder and a granted permission are needed, and any exception from
         * Shizuku counts as not ready.
         */
        fun defaultReady(): Boolean = runCatching {
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }
}
