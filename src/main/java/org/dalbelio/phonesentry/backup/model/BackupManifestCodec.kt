package org.dalbelio.phonesentry.backup.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Serialise and parse the manifest JSON.
 *
 * Unknown fields are ignored (`ignoreUnknownKeys = true`).
 *
 * `encodeDefaults = true` so a serialised manifest always carries the schema
 * number, even when the caller used the default.
 */
object BackupManifestCodec {
    /**
     * prettyPrint only shapes output; parsing accepts compact JSON just as well.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    fun serialize(manifest: BackupManifest): String =
        json.encodeToString(BackupManifest.serializer(), manifest)

    fun parse(raw: String): ManifestParseResult {
        // Checked before decoding, so oversized input never reaches the JSON parser; the limit is
        // 256 * 1024 = 262,144 characters.
        if (raw.length > MAX_MANIFEST_CHARS) return ManifestParseResult.Malformed("manifest too large")
        if (raw.isBlank()) return ManifestParseResult.Malformed("empty manifest")
        // SerializationException is a subclass of IllegalArgumentException, so it has to be caught
        // first; the later branch only sees other argument errors.
        return try {
            val manifest = json.decodeFromString(BackupManifest.serializer(), raw)
            // A blank appVersionName marks the manifest as malformed.
            if (manifest.appVersionName.isBlank()) ManifestParseResult.Malformed("appVersionName blank")
            else ManifestParseResult.Valid(manifest)
        } catch (e: SerializationException) {
            ManifestParseResult.Malformed("invalid JSON: ${e.message}")
        } catch (e: IllegalArgumentException) {
            ManifestParseResult.Malformed("invalid manifest: ${e.message}")
        }
    }

    /**
     * Build a manifest from per-type counts. The order of [BackupDataType]
     * entries in the resulting manifest matches the natural enum order so the
     * output is stable across runs.
     */
    fun build(
        appVersionName: String,
        appVersionCode: Int,
        createdAtMillis: Long,
        folderName: String,
        counts: Map<BackupDataType, Int>,
    ): BackupManifest = BackupManifest(
        appVersionName = appVersionName,
        appVersionCode = appVersionCode,
        createdAtMillis = createdAtMillis,
        folderName = folderName,
        entries = counts.entries.sortedBy { it.key.ordinal }
            .map { (type, count) -> BackupManifestEntry(type.id, type.fileName, count) },
    )

    /** Upper bound on manifest size, in characters. */
    private const val MAX_MANIFEST_CHARS = 256 * 1024
}
