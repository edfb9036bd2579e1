package org.dalbelio.phonesentry.model

import org.dalbelio.phonesentry.model.cpu.CpuSnapshotParser
import org.dalbelio.phonesentry.model.cpu.CpuUsageCalculator
import org.dalbelio.phonesentry.model.cpu.UidCpuUsage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CpuUsageTest {
    @Test
    fun twoSnapshotsGivePerUidPercentOfAllCpus() {
        val first = CpuSnapshotParser.parse(
            "clk_tck=100 ncpu=4\n100 10001 1000 com.a\n101 10001 500 com.a:remote\n" +
                "200 10002 50 com.b\nnot a sample\n-1 10003 5 bad\n",
        )
        val second = CpuSnapshotParser.parse(
            "clk_tck=100 ncpu=4\n100 10001 1200 com.a\n101 10001 550 com.a:remote\n" +
                "200 10002 40 com.b\n300 10003 999 fresh process\n",
        )
        assertEquals(100L, first.clockTicksPerSecond)
        assertEquals(4, first.onlineCpuCount)
        assertEquals(listOf(100, 101, 200), first.samples.map { it.pid })
        assertEquals("fresh process", second.byPid.getValue(300).name)

        // uid 10001: 250 jiffies = 2.5 CPU-s in 1 s on 4 CPUs = 62.5 %; a counter going back is 0;
        // a pid only in the later snapshot has no baseline.
        val usage = CpuUsageCalculator.computeUidUsage(first, second, elapsedMillis = 1000).sortedBy { it.uid }
        assertEquals(
            listOf(
                UidCpuUsage(10001, 62.5, 250, 2, "com.a"),
                UidCpuUsage(10002, 0.0, 0, 1, "com.b"),
            ),
            usage,
        )
        assertTrue(CpuUsageCalculator.computeUidUsage(first, second, elapsedMillis = 0).isEmpty())
    }
}
