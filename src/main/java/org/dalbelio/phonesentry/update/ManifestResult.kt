package org.dalbelio.phonesentry.update

/** Outcome of parsing the JSON update manifest. */
sealed interface ManifestResult {
    /**
     * Built only after every field check in ManifestParser.parse passes.
     */
    data class Valid(val manifest: UpdateManifest) : ManifestResult
    /** Any structural / validation failure. */
    data class Malformed(val reason: String) : ManifestResult
}
