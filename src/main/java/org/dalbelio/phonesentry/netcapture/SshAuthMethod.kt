package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.Serializable

/** How the phone authenticates to the SSH server. */
@Serializable
enum class SshAuthMethod {
    /** Password authentication. */
    PASSWORD,

    /** Public-key authentication via a private key. */
    PRIVATE_KEY,
}
