/*
 * Converts ledger operations to and from a versioned JSON document by copying each LedgerOperation
 * and its changes, field by field, into private serializable DTOs and back. serialize wraps the
 * list in a file object that carries the schema number. parse rejects blank or oversized text
 * before decoding, and returns an empty list when decoding fails.
 */
package org.dalbelio.phonesentry.backup.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * JSON codec for the operation ledger.
 * Unknown fields are ignored when parsing.
 */
object LedgerJsonCodec {

    const val SCHEMA_VERSION = 1
    /**
     * The limit counts String length in UTF-16 units, so 4 * 1024 * 1024 allows 4,194,304
     * characters.
     */
    private const val MAX_CHARS = 4 * 1024 * 1024

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        // The schema field always equals its default, so without this setting it would be left out
        // of the output.
        encodeDefaults = true
    }

    fun serialize(operations: List<LedgerOperation>): String =
        json.encodeToString(LedgerFileDto.serializer(), LedgerFileDto(operations = operations.map(::toDto)))

    /** Parses a ledger. Returns an empty list for blank, oversized or malformed input. */
    fun parse(raw: String): List<LedgerOperation> {
        if (raw.isBlank() || raw.length > MAX_CHARS) return emptyList()
        return try {
            json.decodeFromString(LedgerFileDto.serializer(), raw).operations.map(::toModel)
        } catch (_: SerializationException) {
            emptyList()
        } catch (_: IllegalArgumentException) {
            emptyList()
        }
    }

    private fun toDto(o: LedgerOperation) = OperationDto(
        manifestId = o.manifestId,
        createdAt = o.createdAt,
        state = o.state,
        confirmDeadlineAt = o.confirmDeadlineAt,
        updatedAt = o.updatedAt,
        changes = o.changes.map { ChangeDto(it.packageName, it.priorEnabledSetting, it.targetEnabledSetting, it.applied, it.tier) },
    )

    private fun toModel(o: OperationDto) = LedgerOperation(
        manifestId = o.manifestId,
        createdAt = o.createdAt,
        state = o.state,
        confirmDeadlineAt = o.confirmDeadlineAt,
        updatedAt = o.updatedAt,
        changes = o.changes.map { LedgerChange(it.packageName, it.priorEnabledSetting, it.targetEnabledSetting, it.applied, it.tier) },
    )

    /**
     * Because schema has a default, a file that lacks it still decodes.
     */
    @Serializable
    private data class LedgerFileDto(val schema: Int = SCHEMA_VERSION, val operations: List<OperationDto>)

    /**
     * No field here has a default, so a missing key fails decoding and parse returns an empty
     * list.
     */
    @Serializable
    private data class OperationDto(
        val manifestId: String,
        val createdAt: Long,
        val state: String,
        val confirmDeadlineAt: Long,
        val updatedAt: Long,
        val changes: List<ChangeDto>,
    )

    @Serializable
    private data class ChangeDto(
        val packageName: String,
        val priorEnabledSetting: Int,
        val targetEnabledSetting: Int,
        val applied: Boolean,
        val tier: String,
    )
}
