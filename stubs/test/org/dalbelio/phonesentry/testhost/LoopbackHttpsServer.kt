// Stand-in for the HTTPS hosts the app fetches from: the update distribution host
// (distrib.updates.example) and the model host (huggingface.co). The test hosts file maps both names to
// 127.0.0.1; this server listens there on port 443 with a self-signed certificate for those names that it
// makes at start (the JDK's keytool), and the client side trusts exactly that certificate (the JVM's
// default HttpsURLConnection socket factory). It serves the bodies a test puts at paths; a path with a
// hold answers its first bytes, then waits until the test releases it.
package org.dalbelio.phonesentry.testhost

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class LoopbackHttpsServer : AutoCloseable {
    private class Body(val bytes: ByteArray, val holdAfter: Int, val release: CountDownLatch)

    private val bodies = ConcurrentHashMap<String, Body>()
    private val pool = Executors.newCachedThreadPool()
    private val server: HttpsServer

    init {
        val ssl = loopbackSslContext("distrib.updates.example", "huggingface.co")
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = pool
        server.createContext("/") { ex ->
            val body = bodies[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.bytes.size.toLong())
                ex.responseBody.use { out ->
                    val first = body.holdAfter.coerceIn(0, body.bytes.size)
                    out.write(body.bytes, 0, first)
                    out.flush()
                    body.release.await(30, TimeUnit.SECONDS)
                    out.write(body.bytes, first, body.bytes.size - first)
                }
            }
            ex.close()
        }
        server.start()
    }

    /** Serves [bytes] at [path]; with [holdAfter] the rest waits until the returned latch counts down. */
    fun serve(path: String, bytes: ByteArray, holdAfter: Int = bytes.size): CountDownLatch =
        CountDownLatch(if (holdAfter < bytes.size) 1 else 0).also { bodies[path] = Body(bytes, holdAfter, it) }

    override fun close() {
        bodies.values.forEach { it.release.countDown() }
        server.stop(0)
        pool.shutdownNow()
    }
}

private const val PASS = "loopback"

/** A self-signed certificate for [hosts], made with the JDK's keytool, and a TLS context that serves and trusts only it. */
internal fun loopbackSslContext(vararg hosts: String): SSLContext {
    val dir = File(System.getProperty("java.io.tmpdir"), "loopback-https-${System.nanoTime()}").apply { mkdirs() }
    val store = File(dir, "host.p12")
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val proc = ProcessBuilder(
        keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASS,
        "-keypass", PASS, "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
        "-dname", "CN=loopback stand-in", "-ext", hosts.joinToString(",", "SAN=") { "dns:$it" },
    ).redirectErrorStream(true).start()
    check(proc.waitFor() == 0) { proc.inputStream.bufferedReader().readText() }
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
    dir.deleteRecursively()
    val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        setCertificateEntry("host", keys.getCertificate("host"))
    }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
}
