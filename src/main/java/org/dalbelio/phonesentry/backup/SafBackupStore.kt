package org.dalbelio.phonesentry.backup

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.documentfile.provider.DocumentFile

/**
 * Writes backup documents into a tree the user granted via the Storage Access
 * Framework.
 *
 * [Uri] is an opaque Android `android.net.Uri` (a content URI), not a parsed
 * structure — [DocumentFile] does the traversal through the content resolver.
 * Failures are caught and reported as null/false.
 */
class SafBackupStore(private val context: Context) {

    /**
     * Create a per-run subfolder under the granted tree and return it, or null
     * on failure.
     */
    fun createRunFolder(treeUri: Uri, folderName: String): DocumentFile? = runCatching {
        // Null when the tree cannot be resolved, when the directory cannot be created, or when
        // either call throws.
        DocumentFile.fromTreeUri(context, treeUri)?.createDirectory(folderName)
    }.getOrNull()

    /**
     * Create a document in [dir] with [mimeType] and write [text] to it as
     * UTF-8. Returns true on success.
     */
    fun writeText(dir: DocumentFile, fileName: String, mimeType: String, text: String): Boolean =
        runCatching {
            // The return inside runCatching leaves writeText itself, so a null from createFile
            // yields false without logging.
            val doc = dir.createFile(mimeType, fileName) ?: return false
            // use closes the stream after writing; a null stream means nothing was written and the
            // call reports false.
            context.contentResolver.openOutputStream(doc.uri)?.use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
            } ?: return false
            true
        }.getOrElse {
            Log.d(TAG, "writeText $fileName failed: ${it.message}")
            false
        }

    /** Resolve a tree [folderUri] to a [DocumentFile], or null. */
    fun openFolder(folderUri: Uri): DocumentFile? = runCatching {
        DocumentFile.fromTreeUri(context, folderUri)
    }.getOrNull()

    /** Read the text of [fileName] under [dir], or null if missing/unreadable. */
    fun readText(dir: DocumentFile, fileName: String): String? = runCatching {
        val doc = dir.findFile(fileName)?.takeIf { it.isFile } ?: return null
        // The whole file is read into memory, so anything over the cap is refused before the
        // stream is opened.
        if (doc.length() > MAX_READ_BYTES) {
            Log.d(TAG, "$fileName exceeds read cap; refusing")
            return null
        }
        context.contentResolver.openInputStream(doc.uri)?.use { stream ->
            stream.readBytes().toString(Charsets.UTF_8)
        }
    }.getOrElse {
        Log.d(TAG, "readText $fileName failed: ${it.message}")
        null
    }

    /** True if [dir] already contains a file named [fileName]. */
    fun hasFile(dir: DocumentFile, fileName: String): Boolean = runCatching {
        // A directory with the same name does not count.
        dir.findFile(fileName)?.isFile == true
    }.getOrDefault(false)

    companion object {
        private const val TAG = "SafBackupStore"
        // 256 MiB, which is 268,435,456 bytes; the L suffix keeps the product in Long.
        private const val MAX_READ_BYTES = 256L * 1024 * 1024
        const val MIME_JSON = "application/json"
        const val MIME_XML = "application/xml"
        const val MIME_VCARD = "text/vcard"
        const val MIME_ICAL = "text/calendar"
    }
}
