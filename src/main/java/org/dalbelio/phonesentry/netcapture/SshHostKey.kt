package org.dalbelio.phonesentry.netcapture

import java.security.MessageDigest
import java.util.Base64

/**
 * SECURITY: pure trust-on-first-use verification of the SSH server's host key. The SHA-256
 * fingerprint of the server's host-key blob is compared against the fingerprint pinned in
 * [SshConfig.pinnedHostKeyFingerprint]; with no pin the key is trusted on first use, and a
 * changed fingerprint for an already-pinned host is rejected.
 */
object SshHostKey {

    /** Result of comparing a presented host key against the pinned fingerprint. */
    enum class Decision {
        /** No pinned fingerprint yet — first contact; the caller should pin. */
        TRUST_FIRST_USE,

        /** Matches the pinned fingerprint — continue. */
        MATCH,

        /** The host key CHANGED for an already-pinned host — refuse to authenticate. */
        MISMATCH,
    }

    /**
     * Same form as OpenSSH fingerprints, so pins compare directly against them.
     */
    private const val SHA256_PREFIX = "SHA256:"

    /**
     * The OpenSSH-style fingerprint of an SSH host-key blob: `"SHA256:" + unpadded base64 of
     * SHA-256(hostKeyBlob)`.
     */
    fun fingerprintSha256(hostKeyBlob: ByteArray): String {
        // A 32-byte digest gives 43 base64 chars once the single '=' pad is dropped, so the result
        // is 50 chars with the prefix.
        val digest = MessageDigest.getInstance("SHA-256").digest(hostKeyBlob)
        return SHA256_PREFIX + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * Decide whether [presentedFingerprint] is acceptable given the [pinnedFingerprint]. First contact
     * (null/blank pin) → [Decision.TRUST_FIRST_USE]; identical → [Decision.MATCH]; anything else →
     * [Decision.MISMATCH]. Comparison is constant-time over equal-length strings.
     */
    fun decide(pinnedFingerprint: String?, presentedFingerprint: String): Decision {
        // A blank or whitespace-only pin counts as no pin and yields TRUST_FIRST_USE.
        val pin = pinnedFingerprint?.trim().orEmpty()
        return if (pin.isEmpty()) {
            Decision.TRUST_FIRST_USE
        } else if (constantTimeEquals(pin, presentedFingerprint.trim())) {
            Decision.MATCH
        } else {
            Decision.MISMATCH
        }
    }

    /** Convenience: compute the presented fingerprint from [hostKeyBlob] then [decide]. */
    fun decide(pinnedFingerprint: String?, hostKeyBlob: ByteArray): Decision =
        decide(pinnedFingerprint, fingerprintSha256(hostKeyBlob))

    /** True iff [decision] permits continuing the SSH session (authenticate / capture). */
    fun isAcceptable(decision: Decision): Boolean =
        decision == Decision.TRUST_FIRST_USE || decision == Decision.MATCH

    // Constant-time string equality so a pin comparison doesn't leak via timing.
    private fun constantTimeEquals(a: String, b: String): Boolean {
        val ab = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        // Only a length difference returns early; equal-length inputs always scan every byte.
        if (ab.size != bb.size) return false
        var diff = 0
        // OR keeps any differing bit, so the result is known only after the full loop.
        for (i in ab.indices) diff = diff or (ab[i].toInt() xor bb[i].toInt())
        return diff == 0
    }
}
