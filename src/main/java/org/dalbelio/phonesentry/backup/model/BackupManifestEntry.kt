package org.dalbelio.phonesentry.backup.model

import kotlinx.serialization.Serializable

/**
 * One data type in a [BackupManifest]: its [BackupDataType.id], the file that holds it and
 * how many records were written.
 */
@Serializable
data class BackupManifestEntry(
    val dataType: String,
    val fileName: String,
    val count: Int,
)
