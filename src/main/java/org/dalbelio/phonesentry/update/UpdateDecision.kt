/*
 * Result of the version comparison: an update carrying its manifest, or up to date.
 */
package org.dalbelio.phonesentry.update

sealed interface UpdateDecision {
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateDecision
    data object UpToDate : UpdateDecision
}
