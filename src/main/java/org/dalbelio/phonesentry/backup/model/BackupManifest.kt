package org.dalbelio.phonesentry.backup.model

import kotlinx.serialization.Serializable

/**
 * Machine-readable summary of a backup: the schema version, the app version
 * that wrote it, when and where it was written, and one entry per data type.
 */
@Serializable
data class BackupManifest(
    val schema: Int = SCHEMA_VERSION,
    val appVersionName: String,
    val appVersionCode: Int,
    val createdAtMillis: Long,
    val folderName: String,
    val entries: List<BackupManifestEntry>,
) {
    /** The record count for a [type], 0 if the entry is absent. */
    fun countFor(type: BackupDataType): Int = entries.firstOrNull { it.dataType == type.id }?.count ?: 0

    companion object {
        /**
         * Default for schema. Because the codec encodes defaults, every written manifest carries
         * this number explicitly rather than omitting it.
         */
        const val SCHEMA_VERSION = 1
    }
}
