/*
 * Result of reading a backup manifest: either the parsed manifest or a failure reason.
 */
package org.dalbelio.phonesentry.backup.model

sealed interface ManifestParseResult {
    data class Valid(
        val manifest: BackupManifest,
    ) : ManifestParseResult

    data class Malformed(
        val reason: String,
    ) : ManifestParseResult
}
