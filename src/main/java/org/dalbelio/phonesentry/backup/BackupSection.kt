package org.dalbelio.phonesentry.backup

/**
 * One data type's entry in the backup section registry.
 */
interface BackupSection {

    /** Stable id used for analytics. */
    val id: String

    /** Every permission the section needs. */
    val requiredPermissions: List<String>

    /**
     * Current availability of the section. Missing permission is never a
     * crash, it is a disabled/skipped state.
     */
    fun availability(): Availability
}
