// Stands in for the documents provider behind the system folder picker (Storage Access Framework):
// a DocumentsProvider over a temporary folder under Robolectric, with the calls the app's
// DocumentFile use makes (create folder, create file, write, list, read).
package org.dalbelio.phonesentry.testhost

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Document ids are paths under [base]: "root" is [base] itself, "root/a/b" is base/a/b. */
class FolderDocumentsProvider : DocumentsProvider() {
    lateinit var base: File

    fun file(id: String): File = if (id == ROOT) base else File(base, id.removePrefix("$ROOT/"))

    /** The tree Uri the picker hands back for [base]. */
    val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)

    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        rowsOf(listOf(documentId), projection)

    override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        rowsOf(file(parentId).list().orEmpty().sorted().map { "$parentId/$it" }, projection)

    private fun rowsOf(ids: List<String>, projection: Array<String>?): Cursor {
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
        return MatrixCursor(cols).apply {
            for (id in ids) {
                val f = file(id)
                if (f.isFile) expose(id)
                addRow(cols.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> id
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE
                        else -> null
                    }
                })
            }
        }
    }

    /** A taken name gets " (n)" appended, as the system's providers do. */
    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        var name = displayName
        var n = 0
        while (File(file(parentId), name).exists()) name = "$displayName (${++n})"
        val f = File(file(parentId), name)
        if (mimeType == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile().also { expose("$parentId/$name") }
        return "$parentId/$name"
    }

    /**
     * Hands the file's streams to the resolver for its Uri under every enclosing tree: the
     * ParcelFileDescriptor route of [openDocument] fails on close on this JDK unless java.io is
     * opened to Robolectric (--add-opens java.base/java.io=ALL-UNNAMED).
     */
    private fun expose(id: String) {
        val resolver = shadowOf(context!!.contentResolver)
        var tree = id
        do {
            tree = tree.substringBeforeLast('/')
            val uri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, tree), id)
            resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file(id)) }
            resolver.registerInputStreamSupplier(uri) { FileInputStream(file(id)) }
        } while (tree != ROOT)
    }

    override fun isChildDocument(parentId: String, documentId: String) = documentId.startsWith("$parentId/")

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "org.dalbelio.phonesentry.testhost.documents"
        const val ROOT = "root"

        /** Registers the provider over [folder], as a documents provider is declared (exported, MANAGE_DOCUMENTS). */
        fun register(folder: File): FolderDocumentsProvider {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            return Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get()
                .also { it.base = folder }
        }
    }
}
