// Stand-in for the user's SSH server that the SSH egress tunnels through: Apache MINA SSHD on
// loopback (an ephemeral port), password login, direct-tcpip forwarding to any destination. Its host
// key is a fresh P-256 key; changeHostKey swaps in another one, as a reinstalled or spoofed server would.
package org.dalbelio.phonesentry.testhost

import java.security.KeyPair
import java.security.KeyPairGenerator
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.digest.BuiltinDigests
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter

class LoopbackSshServer(private val user: String, private val password: String) : AutoCloseable {
    private var hostKey = newKey()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = KeyPairProvider.wrap(hostKey)
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        start()
    }

    val port: Int get() = server.port

    /** How many client sessions the server holds open now. */
    val sessions: Int get() = server.activeSessions.size

    /** The OpenSSH-style fingerprint ("SHA256:...") of the host key now presented. */
    fun fingerprint(): String = KeyUtils.getFingerPrint(BuiltinDigests.sha256, hostKey.public)

    /** Later key exchanges present a different host key. */
    fun changeHostKey() {
        hostKey = newKey()
        server.keyPairProvider = KeyPairProvider.wrap(hostKey)
    }

    override fun close() = server.stop(true)

    private fun newKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
}
