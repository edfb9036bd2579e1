package org.dalbelio.phonesentry.update

/**
 * Decides whether a fetched [UpdateManifest] describes a build newer than the
 * one currently installed.
 */
object VersionComparator {

    /**
     * Only a strictly greater code wins: installed 41 with manifest 42 gives UpdateAvailable, and
     * manifest 41 gives UpToDate.
     */
    fun decide(installedVersionCode: Int, manifest: UpdateManifest): UpdateDecision =
        if (manifest.versionCode > installedVersionCode) {
            UpdateDecision.UpdateAvailable(manifest)
        } else {
            // Equal OR lower manifest.versionCode (downgrade): never prompt.
            UpdateDecision.UpToDate
        }
}
