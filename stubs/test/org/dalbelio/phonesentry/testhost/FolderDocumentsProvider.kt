// Stands in for the documents provider behind the system folder picker (Storage Access Framework):
// a provider over a temporary folder under Robolectric that answers the DocumentsContract calls the
// app's DocumentFile use makes (create folder, create file, write, list, read).
package org.dalbelio.phonesentry.testhost

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Document ids are paths under [base]: "root" is [base] itself, "root/a/b" is base/a/b.
 * A plain ContentProvider rather than a DocumentsProvider: Robolectric's resolver sends the
 * five-argument query, which DocumentsProvider refuses.
 */
class FolderDocumentsProvider : ContentProvider() {
    lateinit var base: File

    fun file(id: String): File = if (id == ROOT) base else File(base, id.removePrefix("$ROOT/"))

    /** The tree Uri the picker hands back for the folder with document id [id]. */
    fun treeUri(id: String = ROOT): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)

    override fun onCreate() = true

    /** A document's own row, or its children's rows for a `.../children` Uri. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment == "children") file(id).list().orEmpty().sorted().map { "$id/$it" } else listOf(id)
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
        return MatrixCursor(cols).apply {
            for (doc in ids) {
                val f = file(doc)
                if (f.isFile) expose(doc)
                addRow(cols.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> doc
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        // Every file reports application/octet-stream whatever its name, where the
                        // system's storage provider derives the MIME type from the file extension.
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

    /** DocumentsContract.createDocument; a taken name gets " (n)" appended, as the system's providers do. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument") return null
        val parentUri = extras!!.getParcelable("uri", Uri::class.java)!!
        val parent = file(DocumentsContract.getDocumentId(parentUri))
        val wanted = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        var name = wanted
        var n = 0
        // The number goes after the whole name, so a taken "log.txt" becomes "log.txt (1)". The
        // system's providers put it before the extension, giving "log (1).txt".
        while (File(parent, name).exists()) name = "$wanted (${++n})"
        val id = "${DocumentsContract.getDocumentId(parentUri)}/$name"
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file(id).mkdirs()
        else file(id).createNewFile().also { expose(id) }
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, id)) }
    }

    /**
     * Hands the file's streams to the resolver for its Uri under every enclosing tree: the
     * ParcelFileDescriptor route fails on close on this JDK unless java.io is opened to Robolectric
     * (--add-opens java.base/java.io=ALL-UNNAMED).
     */
    private fun expose(id: String) {
        val resolver = shadowOf(context!!.contentResolver)
        var tree = id
        do {
            tree = tree.substringBeforeLast('/')
            val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri(tree), id)
            resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file(id)) }
            resolver.registerInputStreamSupplier(uri) { FileInputStream(file(id)) }
        } while (tree != ROOT)
    }

    /**
     * getType answers null for every Uri, where a DocumentsProvider reports the document's MIME
     * type. Insert, delete and update change nothing and report zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "org.dalbelio.phonesentry.testhost.documents"
        const val ROOT = "root"

        /** Registers the provider over [folder]. */
        fun register(folder: File): FolderDocumentsProvider =
            Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, AUTHORITY).also { it.base = folder }
    }
}
