package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/**
 * Every property is serializable, so the password, key and passphrase are serialized along with
 * the rest when set.
 */
@Serializable
data class SshConfig(
    val host: String,
    val port: Int = DEFAULT_PORT,
    val username: String,
    val authMethod: SshAuthMethod,
    val privateKeyPem: String? = null,
    val keyPassphrase: String? = null,
    val password: String? = null,
    // SECURITY: TOFU host-key anchor. The server's host-key fingerprint ("SHA256:<unpadded base64>",
    // see SshHostKey.fingerprintSha256). null until it is pinned.
    val pinnedHostKeyFingerprint: String? = null,
) {
    /** Host, port and credential parts are present and syntactically sane. Reachability and
     *  authentication are not checked here. */
    fun isValid(): Boolean =
        WireGuardKeys.isValidHost(host) &&
            WireGuardKeys.isValidPort(port) &&
            username.isNotBlank() &&
            hasCredential()

    /** The credential field required by [authMethod] is present. */
    fun hasCredential(): Boolean = when (authMethod) {
        // An empty password fails, but a whitespace-only one passes, whereas username must be
        // non-blank.
        SshAuthMethod.PASSWORD -> !password.isNullOrEmpty()
        // keyPassphrase is not consulted here; only the PEM structure is checked.
        SshAuthMethod.PRIVATE_KEY -> SshKey.looksLikePrivateKey(privateKeyPem)
    }

    /** Human ID for the status screen — "user@host:22". Never includes credential material. */
    fun exitLabel(): String = "$username@$host:$port"

    /** Pin the verified host-key fingerprint [fp] (TOFU). Returns a copy with the anchor set. */
    fun withPinnedFingerprint(fp: String): SshConfig = copy(pinnedHostKeyFingerprint = fp)

    companion object {
        const val DEFAULT_PORT = 22
    }
}
