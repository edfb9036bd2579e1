package org.dalbelio.phonesentry.netcapture

import kotlinx.serialization.json.Json

/**
 * Codec for EgressSettings <-> String serialization.
 * Blank or unparseable input decodes to the default settings.
 */
object EgressSettingsCodec {
  /**
   * Extra stored fields are ignored instead of failing the decode, and defaults are written out
   * explicitly.
   */
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

  fun encode(s: EgressSettings): String = json.encodeToString(EgressSettings.serializer(), s)

  fun decode(raw: String?): EgressSettings {
    if (raw.isNullOrBlank()) return EgressSettings()
    return try {
      json.decodeFromString(EgressSettings.serializer(), raw)
    } catch (_: Throwable) {
      EgressSettings()
    }
  }
}
