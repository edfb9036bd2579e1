// Stand-in for an upstream DNS resolver: a UDP server on 127.0.0.1:53 (a test's query packets are addressed
// there) that answers A queries for the names it is given and NXDOMAIN for any other, and keeps the names
// it was asked.
package org.dalbelio.phonesentry.testhost

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LoopbackDns(private val answers: Map<String, String>) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 53))
    val asked = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true, name = "loopback-dns") {
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(p) }.onFailure { return@thread }
                val reply = answer(buf.copyOf(p.length))
                socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
    }

    private fun answer(q: ByteArray): ByteArray {
        var i = 12
        val labels = mutableListOf<String>()
        while (q[i].toInt() != 0) {
            labels += String(q, i + 1, q[i].toInt())
            i += q[i] + 1
        }
        val question = q.copyOf(i + 5)
        val name = labels.joinToString(".").also { asked += it }
        // Matching is case-sensitive and ignores the query type, so an AAAA query for a known name
        // gets an A record. Real DNS compares names case-insensitively.
        val ip = answers[name]?.let { InetAddress.getByName(it).address }
        question[2] = 0x81.toByte()
        question[3] = if (ip != null) 0x80.toByte() else 0x83.toByte()
        if (ip == null) return question
        question[7] = 1
        return question + byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip
    }

    override fun close() = socket.close()
}
