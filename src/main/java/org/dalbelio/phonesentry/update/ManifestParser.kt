package org.dalbelio.phonesentry.update

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure, defensive parser for the JSON update manifest. The manifest is treated as untrusted: any
 * structural problem yields [ManifestResult.Malformed].
 *
 * Validation enforced here:
 *  - `versionCode` MUST be a JSON *number* ≥ 1 that fits an `Int`; a string is rejected.
 *  - `apkUrl` MUST be HTTPS on the pinned host ([HttpsUrl.isAllowedDistribUrl]).
 *  - `sha256` MUST be a 64-char hex digest ([HexDigest.isSha256Hex]).
 *  - `versionName` non-blank and length-capped, `notes` truncated.
 *
 * Size is capped at 64 KiB characters and the `Json` codec runs non-lenient. Unknown keys are
 * ignored. Pure string in / value out — no android.*.
 */
object ManifestParser {

    /** Cap on `versionName` so a hostile manifest cannot push an absurd string into the version UI. */
    private const val MAX_VERSION_NAME_CHARS = 64

    /** Cap on `notes`; longer text is truncated rather than rejected. */
    private const val MAX_NOTES_CHARS = 8000

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /** Parse and fully validate [raw]. */
    fun parse(raw: String): ManifestResult {
        // The cap is checked before parsing and counts chars, not bytes: 64 * 1024 = 65536.
        if (raw.length > 64 * 1024) {
            return ManifestResult.Malformed("manifest exceeds size cap")
        }
        if (raw.isBlank()) return ManifestResult.Malformed("empty manifest")

        val root = try {
            json.parseToJsonElement(raw)
        } catch (e: SerializationException) {
            return ManifestResult.Malformed("invalid JSON: ${e.message}")
        } catch (e: IllegalArgumentException) {
            return ManifestResult.Malformed("invalid JSON: ${e.message}")
        }
        // A valid array or scalar at the top level is still rejected.
        val obj = root as? JsonObject
            ?: return ManifestResult.Malformed("top-level JSON is not an object")

        // versionCode must be a JSON number, not a string; then take it as an integer.
        val codeField = obj["versionCode"] as? JsonPrimitive
            ?: return ManifestResult.Malformed("versionCode missing")
        // A JSON null is a non-string primitive. It passes this check and then fails intOrNull as
        // "not an integer".
        if (codeField.isString) {
            return ManifestResult.Malformed("versionCode must be a number, not a string")
        }
        // Null for fractions such as 1.5, exponents, or values beyond Int range such as
        // 2147483648.
        val versionCode = codeField.intOrNull
            ?: return ManifestResult.Malformed("versionCode not an integer")
        if (versionCode <= 0) return ManifestResult.Malformed("versionCode must be > 0")

        val versionName = obj.stringField("versionName")
            ?: return ManifestResult.Malformed("versionName missing")
        // The length limit applies before trim, so surrounding whitespace counts toward the 64
        // chars.
        if (versionName.isBlank() || versionName.length > MAX_VERSION_NAME_CHARS) {
            return ManifestResult.Malformed("versionName blank or too long")
        }

        val apkUrl = obj.stringField("apkUrl")
            ?: return ManifestResult.Malformed("apkUrl missing")
        if (!HttpsUrl.isAllowedDistribUrl(apkUrl)) {
            return ManifestResult.Malformed("apkUrl is not https on the pinned host")
        }

        val sha256 = obj.stringField("sha256")
            ?: return ManifestResult.Malformed("sha256 missing")
        if (!HexDigest.isSha256Hex(sha256)) {
            return ManifestResult.Malformed("sha256 is not a 64-char hex digest")
        }

        // A missing, null or non-string notes value becomes empty instead of rejecting the
        // manifest.
        val notes = obj.stringField("notes").orEmpty().take(MAX_NOTES_CHARS)

        // sha256 is stored normalised, as 64 lowercase hex chars with no separators.
        return ManifestResult.Valid(
            UpdateManifest(
                versionCode = versionCode,
                versionName = versionName.trim(),
                apkUrl = apkUrl.trim(),
                sha256 = HexDigest.normalize(sha256),
                notes = notes,
            ),
        )
    }

    private fun JsonObject.stringField(name: String): String? {
        // A JSON null has isString false, so it reads as missing.
        val prim = this[name] as? JsonPrimitive ?: return null
        if (!prim.isString) return null
        return prim.contentOrNull
    }
}
