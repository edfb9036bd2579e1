package org.dalbelio.phonesentry.netcapture

import android.content.Context
import android.net.Uri
import java.io.InputStream
import org.dalbelio.phonesentry.firewall.BlocklistFormat
import org.dalbelio.phonesentry.firewall.BlocklistParser
import org.dalbelio.phonesentry.firewall.DomainBlobBuilder

/**
 * Loads a domain binary blob from an importable blocklist source.
 *
 * Built-in: reads `assets/default_trackers.txt` as [BlocklistFormat.HOSTS].
 *
 * Imported: reads a SAF [Uri] and auto-detects format from the first
 * meaningful line:
 * - Line starts with `||` or `@@`, or contains `^` → ABP format
 * - Line starts with `0.0.0.0`, `127.0.0.1` or `::` → hosts format
 * - Line without spaces or tabs → plain domain list
 *
 * [merge] combines two blobs into one fresh blob via the streaming builder.
 *
 * ABP `@@` exception lines are parsed as exceptions and their domains are
 * stripped from the block set.
 */
object BlocklistImporter {

    private const val BUILTIN_ASSET = "default_trackers.txt"

    /**
     * Load the built-in blocklist from `assets/default_trackers.txt`.
     *
     * @return [BlocklistLoadResult] whose blob contains the parsed hosts domains,
     *   or an empty result when the asset cannot be read.
     */
    fun loadBuiltin(context: Context): BlocklistLoadResult =
        runCatching {
            // Any failure while opening or parsing gives an empty result, never an exception.
            context.assets.open(BUILTIN_ASSET).use { parse(it, BlocklistFormat.HOSTS) }
        }.getOrElse { emptyResult() }

    /**
     * Import a blocklist from a SAF [Uri]. Format is auto-detected from its lines.
     *
     * @return [BlocklistLoadResult], or null when the URI cannot be opened or read.
     */
    fun importFromUri(context: Context, uri: Uri): BlocklistLoadResult? =
        runCatching {
            // Unlike loadBuiltin, a null stream or any failure gives null rather than an empty
            // result.
            context.contentResolver.openInputStream(uri)?.use { parseAutoDetect(it) }
        }.getOrNull()

    /**
     * Merge [a] and [b] into a single [DomainBlobBuilder.DomainBlob].
     *
     * Either argument may be null (treated as empty).
     */
    fun merge(a: DomainBlobBuilder.DomainBlob?, b: DomainBlobBuilder.DomainBlob?): DomainBlobBuilder.DomainBlob {
        val domains = sequence {
            a?.let { yieldAll(reconstruct(it)) }
            b?.let { yieldAll(reconstruct(it)) }
        }
        return DomainBlobBuilder.build(domains)
    }

    // ── internal helpers ──────────────────────────────────────────────────────

    private fun parse(input: InputStream, format: BlocklistFormat): BlocklistLoadResult {
        val lines = input.bufferedReader(Charsets.UTF_8).lineSequence()
        return buildBlob(lines, format)
    }

    private fun parseAutoDetect(input: InputStream): BlocklistLoadResult {
        // All lines are read up front so format detection can scan them before parsing.
        val reader = input.bufferedReader(Charsets.UTF_8)
        // readLines keeps the whole file in memory because detection may scan any number of lines
        // before parsing starts, and the stream cannot be read a second time.
        val allLines = reader.readLines()
        val detected = detectFormat(allLines)
        return buildBlob(allLines.asSequence(), detected)
    }

    private fun buildBlob(lines: Sequence<String>, format: BlocklistFormat): BlocklistLoadResult {
        // Separate allow (exception) and deny entries so @@ rules don't poison the blob.
        val deny = LinkedHashSet<String>() // preserve order
        val allow = HashSet<String>()

        BlocklistParser.parse(lines, format).forEach { entry ->
            if (entry.exception) allow.add(entry.domain) else deny.add(entry.domain)
        }

        // Strip exceptions from the block set.
        val finalSet = deny.asSequence().filter { it !in allow }

        val blob = DomainBlobBuilder.build(finalSet)
        // The count comes from the built blob, not from the number of parsed lines.
        return BlocklistLoadResult(blob = blob, domainCount = blob.count)
    }

    /**
     * Pick the parse format from the first non-comment line that identifies one;
     * lines with whitespace that are not hosts entries are skipped. Defaults to hosts.
     */
    private fun detectFormat(lines: List<String>): BlocklistFormat {
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith('#') || trimmed.startsWith('!') || trimmed.startsWith('[')) {
                continue
            }
            return when {
                trimmed.startsWith("||") || trimmed.startsWith("@@") || trimmed.contains("^") -> BlocklistFormat.ABP
                trimmed.startsWith("0.0.0.0") || trimmed.startsWith("127.0.0.1") || trimmed.startsWith("::") -> BlocklistFormat.HOSTS
                // A line with whitespace that is not a hosts entry decides nothing; continue moves
                // the outer loop on to the next line.
                trimmed.contains(' ') || trimmed.contains('\t') -> continue
                else -> BlocklistFormat.PLAIN
            }
        }
        // Also reached when the input is empty or every line was skipped.
        return BlocklistFormat.HOSTS
    }

    /**
     * Reconstruct the domain strings from a blob by reversing the FQDN-reversed labels.
     * Used by the merge operation.
     */
    internal fun reconstruct(blob: DomainBlobBuilder.DomainBlob): Sequence<String> = sequence {
        for (i in 0 until blob.count) {
            val start = blob.offsets[i]
            // offsets holds count + 1 entries, so entry i spans offsets[i] until offsets[i + 1];
            // offsets [0, 7, 15] yields two entries of 7 and 8 bytes.
            val end   = blob.offsets[i + 1]
            val revStr = String(blob.bytes, start, end - start, Charsets.US_ASCII)
            // Stored labels are in reversed order; this turns them back into a normal domain
            // string.
            yield(DomainBlobBuilder.reverseLabels(revStr))
        }
    }

    private fun emptyResult() = BlocklistLoadResult(
        blob = DomainBlobBuilder.build(emptySequence()),
        domainCount = 0,
    )
}
