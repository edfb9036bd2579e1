// Stand-in for the exit-IP echo service (api.ipify.org) that the tunnels ask over plain HTTP on port 80:
// on loopback port 80 (the test hosts file maps the name to 127.0.0.1), it answers any request with
// the address the request came from.
package org.dalbelio.phonesentry.testhost

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class IpEchoServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
        // The query string is never read, so ?format=json still gets the bare address as text,
        // unlike ipify.
        createContext("/") { ex ->
            val ip = ex.remoteAddress.address.hostAddress.toByteArray()
            ex.sendResponseHeaders(200, ip.size.toLong())
            ex.responseBody.use { it.write(ip) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
