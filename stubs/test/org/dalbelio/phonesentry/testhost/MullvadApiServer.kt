// Stand-in for the Mullvad account API (api.mullvad.net): token, device registration and the relay
// list, over HTTPS on loopback port 443 (the test hosts file maps the name to 127.0.0.1) with a
// self-signed certificate for that name, made at start with the JDK's keytool, that the JVM's default
// HttpsURLConnection socket factory trusts. A token is issued only for a known account number; a
// device only with a token that was issued; the relay list holds one relay on loopback.
package org.dalbelio.phonesentry.testhost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class MullvadApiServer(private val account: String) : AutoCloseable {
    private val tokens = mutableSetOf<String>()
    val relayKey: String = Base64.getEncoder().encodeToString(ByteArray(32) { (it * 13 + 1).toByte() })
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val ssl = loopbackSslContext("api.mullvad.net")
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/auth/v1/token") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // The body is matched as text, so JSON with a space after the colon is refused with
            // 400 even when it names the right account. The real API parses the JSON.
            if (ex.requestMethod == "POST" && body.contains("\"account_number\":\"$account\"")) {
                val token = UUID.randomUUID().toString().also { synchronized(tokens) { tokens += it } }
                ex.reply(200, "{\"access_token\":\"$token\",\"expiry\":\"2030-01-01T00:00:00Z\"}")
            } else {
                ex.reply(400, "{\"code\":\"INVALID_ACCOUNT\"}")
            }
        }
        server.createContext("/accounts/v1/devices") { ex ->
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val key = Regex("\"pubkey\":\"([^\"]+)\"").find(ex.requestBody.readBytes().decodeToString())?.groupValues?.get(1)
            if (ex.requestMethod != "POST" || key == null || synchronized(tokens) { token !in tokens }) {
                ex.reply(401, "{\"code\":\"UNAUTHORIZED\"}")
            } else {
                // Every registration gets the same id and tunnel addresses, however many devices
                // are added, where the real API gives each device its own.
                ex.reply(201, "{\"id\":\"dev-1\",\"name\":\"tidy owl\",\"pubkey\":\"$key\"," +
                    "\"ipv4_address\":\"10.139.7.2/32\",\"ipv6_address\":\"fc00:bbbb:bbbb:bb01::7:2/128\"}")
            }
        }
        server.createContext("/app/v1/relays") { ex ->
            ex.reply(200, "{\"wireguard\":{\"ipv4_gateway\":\"10.64.0.1\",\"relays\":[{\"hostname\":\"se-got-wg-001\"," +
                "\"location\":\"se-got\",\"active\":true,\"ipv4_addr_in\":\"127.0.0.1\",\"public_key\":\"$relayKey\"}]}}")
        }
        server.start()
    }

    private fun HttpExchange.reply(code: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
