/*
 * Turns raw text into a ProcCpuSnapshot. The first line supplies the clock ticks per second and
 * the CPU count, and each later line becomes one pid/uid/jiffies/name sample or is skipped.
 */
package org.dalbelio.phonesentry.model.cpu

/**
 * Parses a raw CPU snapshot: a header line followed by one line per process.
 * Unrecognized lines are ignored, never fatal.
 */
object CpuSnapshotParser {

    fun parse(raw: String?): ProcCpuSnapshot {
        if (raw.isNullOrBlank()) return ProcCpuSnapshot.EMPTY
        val lines = raw.lineSequence().iterator()
        if (!lines.hasNext()) return ProcCpuSnapshot.EMPTY

        // A missing, malformed or negative header value becomes 0, which CpuUsageCalculator then
        // rejects (clock ticks) or replaces with 1 (CPU count).
        val (clk, ncpu) = parseHeader(lines.next())

        val samples = buildList {
            while (lines.hasNext()) {
                val sample = parseSampleLine(lines.next()) ?: continue
                add(sample)
            }
        }
        return ProcCpuSnapshot(
            clockTicksPerSecond = clk,
            onlineCpuCount = ncpu,
            samples = samples,
        )
    }

    private fun parseHeader(header: String): Pair<Long, Int> {
        var clk = 0L
        var ncpu = 0
        // Header tokens may come in any order, and a repeated key keeps its last value.
        for (token in header.trim().split(WHITESPACE)) {
            when {
                token.startsWith(HEADER_CLK) ->
                    clk = token.removePrefix(HEADER_CLK).toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                token.startsWith(HEADER_NCPU) ->
                    ncpu = token.removePrefix(HEADER_NCPU).toIntOrNull()?.coerceAtLeast(0) ?: 0
            }
        }
        return clk to ncpu
    }

    private fun parseSampleLine(line: String): ProcCpuSample? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null
        // The limit keeps the name as one field even if it contains spaces: "12 10001 340 my app"
        // splits into 12, 10001, 340 and "my app".
        val parts = trimmed.split(WHITESPACE, limit = NUMERIC_FIELDS + 1)
        // A line with only the three numbers is accepted and gets an empty name.
        if (parts.size < NUMERIC_FIELDS) return null
        val pid = parts[0].toIntOrNull() ?: return null
        val uid = parts[1].toIntOrNull() ?: return null
        val jiffies = parts[2].toLongOrNull() ?: return null
        if (pid < 0 || uid < 0 || jiffies < 0) return null
        val name = parts.getOrNull(NUMERIC_FIELDS)?.trim().orEmpty()
        return ProcCpuSample(pid = pid, uid = uid, jiffies = jiffies, name = name)
    }

    private const val HEADER_CLK = "clk_tck="
    private const val HEADER_NCPU = "ncpu="
    private const val NUMERIC_FIELDS = 3
    private val WHITESPACE = Regex("\\s+")
}
