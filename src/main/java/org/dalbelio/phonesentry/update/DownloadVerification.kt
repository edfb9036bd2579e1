package org.dalbelio.phonesentry.update

/**
 * Pure verification gate for a downloaded APK. Three checks, any single failure rejects:
 *
 *   1. SHA-256 of the downloaded APK ([actualSha256]) equals the manifest's [expectedSha256].
 *   2. Downloaded APK's signing cert == installed app's cert ([installedCertSha256] vs [downloadedCertSha256]).
 *   3. Downloaded APK's signing cert == the pinned cert.
 *
 * Operates on an already-hashed file and already-extracted cert SHAs; it does no IO.
 * Every comparison goes through [HexDigest.matches], a constant-time XOR fold.
 */
object DownloadVerification {

    sealed interface Result {
        data object Verified : Result
        data class Rejected(val reason: Reason) : Result
    }

    enum class Reason {
        /** [actualSha256] did not equal [expectedSha256]. */
        SHA256_MISMATCH,
        /** Downloaded cert SHA-256 did not equal installed cert SHA-256. */
        INSTALLED_CERT_MISMATCH,
        /** Downloaded cert SHA-256 did not equal the pinned cert SHA-256. */
        PINNED_CERT_MISMATCH,
        /** A parameter was missing / blank — a fail-closed precondition, not a crypto mismatch. */
        MISSING_INPUT,
    }

    /**
     * Verify a downloaded APK against the gate. Any single failure rejects.
     *
     * @param expectedSha256   the manifest's 64-char `sha256` field (from `UpdateManifest`).
     * @param actualSha256     the SHA-256 of the downloaded APK, hex (any case / punctuation).
     * @param installedCertSha256 the running app's own signing cert SHA-256.
     * @param downloadedCertSha256 the downloaded APK's declared signing cert SHA-256.
     */
    fun verify(
        expectedSha256: String,
        actualSha256: String?,
        installedCertSha256: String?,
        downloadedCertSha256: String?,
    ): Result {
        // Null or blank inputs fail closed before any hashing comparison. expectedSha256 is not
        // checked here; if it normalises to empty, matches returns false and the result is
        // SHA256_MISMATCH.
        if (actualSha256.isNullOrBlank() || installedCertSha256.isNullOrBlank() ||
            downloadedCertSha256.isNullOrBlank()
        ) {
            return Result.Rejected(Reason.MISSING_INPUT)
        }
        // The file hash is checked first, so a corrupted download reports SHA256_MISMATCH even
        // when the certs also differ.
        if (!HexDigest.matches(expectedSha256, actualSha256)) {
            return Result.Rejected(Reason.SHA256_MISMATCH)
        }
        if (!HexDigest.matches(downloadedCertSha256, installedCertSha256)) {
            return Result.Rejected(Reason.INSTALLED_CERT_MISMATCH)
        }
        // The pinned value is colon-separated uppercase; matches normalises both sides, so case
        // and separators do not affect the result.
        if (!HexDigest.matches(
                downloadedCertSha256,
                "B5:01:61:21:D7:C1:88:C4:F3:A4:DF:0D:B5:85:92:E8:4B:74:F8:1F:B1:01:43:3D:AE:C6:80:34:67:C5:1A:93",
            )
        ) {
            return Result.Rejected(Reason.PINNED_CERT_MISMATCH)
        }
        return Result.Verified
    }
}
