package org.dalbelio.phonesentry.privileged

import android.system.Os
import android.system.OsConstants

import java.io.File

/**
 * Reads per-process CPU time from `/proc`. Each existing process is stat'd via
 * `Os.stat` for its owner uid and its `stat` file parsed for `utime + stime`
 * (clock ticks). Best-effort throughout: unreadable / vanished processes are
 * skipped, never aborting the snapshot.
 */
object ProcFsCpuReader {
    private val PROC = File("/proc")
    private val WHITESPACE = "\\s+".toRegex()

    /**
     * One line per process: `"<pid> <uid> <totalTicks> <name>"`, preceded by a header
     * line `"clk_tck=<n> ncpu=<n>"` (`clk_tck` = 0 when the clock-tick rate is
     * unreadable).
     */
    @Suppress("TooGenericExceptionCaught") // best-effort: any failure means no reading, never a crash
    fun snapshot(): String {
        val clockTicksPerSec = try {
            // A failing or non-positive sysconf is reported as clk_tck=0, so readers can tell that
            // ticks cannot be turned into seconds.
            Os.sysconf(OsConstants._SC_CLK_TCK).takeIf { it > 0 } ?: 0L
        } catch (_: Throwable) { 0L }
        val numCpus = try {
            Runtime.getRuntime().availableProcessors()
        } catch (_: Throwable) { 1 }.coerceAtLeast(1)
        val out = StringBuilder(64 * 1024)
        out.append("clk_tck=").append(clockTicksPerSec).append(" ncpu=").append(numCpus).append('\n')
        val pids = try {
            // If /proc cannot be listed, the result is the header line alone.
            PROC.list()
        } catch (_: Throwable) { null } ?: return out.toString()
        for (name in pids) {
            // Non-numeric entries such as "self" are not processes and are skipped.
            val pid = name.toIntOrNull() ?: continue
            if (pid <= 0) continue
            val dir = File(PROC, pid.toString())
            val uid = try {
                // The uid reported is the owner of /proc/<pid>. A process that exits between
                // listing and stat or read is dropped by `continue`.
                Os.stat(dir.path).st_uid
            } catch (_: Throwable) { continue }
            val statText = try {
                File(dir, "stat").readText()
            } catch (_: Throwable) { continue }
            val (ticks, procName) = parseStat(statText) ?: continue
            out.append(pid).append(' ').append(uid).append(' ')
                .append(ticks).append(' ').append(procName).append('\n')
        }
        return out.toString()
    }

    /** `(utime + stime, comm)` from a `/proc/<pid>/stat` line; the command is the
     *  parenthesised token, located by the *last* `)` (it may contain spaces). */
    fun parseStat(line: String): Pair<Long, String>? {
        // Example: "1234 (my app) S 1 … 150 50 …" gives comm "my_app" and ticks 200. The last ')'
        // keeps a ')' inside the name from cutting it short.
        val open = line.indexOf('(')
        val close = line.lastIndexOf(')')
        if (open < 0 || close < 0 || close < open) return null
        // Whitespace becomes '_' so each output line stays four space-separated fields. An empty
        // name becomes "?".
        val comm = line.substring(open + 1, close).replace(WHITESPACE, "_").ifEmpty { "?" }
        val rest = line.substring(close + 1).trim().split(WHITESPACE)
        // stat fields after the command: index 0 = state (field 3), 1 = ppid (4),
        // 11 = utime (14), 12 = stime (15).
        val utime = rest.getOrNull(11)?.toLongOrNull() ?: return null
        val stime = rest.getOrNull(12)?.toLongOrNull() ?: return null
        // Negative counters reject the whole line rather than reduce the sum.
        if (utime < 0 || stime < 0) return null
        return (utime + stime) to comm
    }
}
