/*
 * Keeps one advisor model on the device: a GGUF file and a properties file with its id and name,
 * both under the app's files directory. Importing and downloading both go through install, which
 * writes to a part file beside the installed one and renames it into place only after the copy
 * finishes. Progress, success and failure are published on state, and onReadyChanged is told true
 * after a finished install and false after a removal. The state is first read from disk when the
 * manager is built.
 */
package org.dalbelio.phonesentry.advisor.model

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Owns the one on-device advisor model: a GGUF file in app-private storage plus its id and name.
 * Imports a picked file or downloads a [CatalogModel], publishes [state], and calls
 * [onReadyChanged] with true after an install and false after a removal.
 *
 * A new file is written beside the installed one and only replaces it once complete, so a failed
 * import or download leaves the installed model as it was.
 */
class ModelManager(
    private val context: Context,
    private val onReadyChanged: (Boolean) -> Unit,
) {
    /** The installed model: [id] is recorded with advisories, [path] is handed to the engine. */
    data class InstalledModel(val id: String, val displayName: String, val sizeLabel: String, val path: String)

    /**
     * Installed is rebuilt from disk by currentState, so it always reflects the files, not the
     * last request.
     */
    sealed interface ModelState {
        data object NotInstalled : ModelState
        data class Installed(val info: InstalledModel) : ModelState
        /** An import or download in progress; [total] is -1 when the size is unknown. */
        data class Working(val stage: String, val bytes: Long, val total: Long) : ModelState
        data class Failed(val reason: String) : ModelState
    }

    /**
     * The getter runs mkdirs on every access, so the folder exists before any read or write.
     */
    private val dir: File get() = File(context.filesDir, DIR).apply { mkdirs() }
    private val modelFile: File get() = File(dir, MODEL_FILE)
    private val infoFile: File get() = File(dir, INFO_FILE)

    /**
     * Reads the disk once at construction, so observers start from the true installed state.
     */
    private val _state = MutableStateFlow(currentState())
    val state: StateFlow<ModelState> = _state.asStateFlow()

    fun isInstalled(): Boolean = installedModel() != null

    fun installedModelPath(): String? = installedModel()?.path

    fun installedModel(): InstalledModel? {
        val file = modelFile
        // A missing or zero-length file counts as no model, which also covers an empty leftover
        // file.
        if (!file.isFile || file.length() == 0L) return null
        val info = Properties()
        // A missing or unreadable info file is ignored, and id and name fall back to the file
        // name.
        runCatching { infoFile.inputStream().use { info.load(it) } }
        // The size uses whole-MiB integer division: 491,782,144 bytes gives "469 MB".
        return InstalledModel(
            id = info.getProperty(KEY_ID) ?: file.name,
            displayName = info.getProperty(KEY_NAME) ?: file.name,
            sizeLabel = "${file.length() / (1024L * 1024L)} MB",
            path = file.absolutePath,
        )
    }

    /** Copies the file the user picked into app storage under [displayName]. */
    suspend fun importFromUri(uri: Uri, displayName: String) {
        // The picked file's display name serves as both its id and its name.
        install(STAGE_IMPORT, displayName, displayName) { part ->
            val resolver = context.contentResolver
            // Any failure to read the length gives -1, the value Working uses for an unknown size.
            val total = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
                .getOrNull() ?: -1L
            val input = resolver.openInputStream(uri) ?: throw IOException("could not open the file")
            input.use { copy(it, part, total, STAGE_IMPORT) }
        }
    }

    /** Streams [model]'s file from its URL into app storage, publishing progress. */
    suspend fun download(model: CatalogModel) {
        // Both timeouts are in milliseconds: 15 s to connect, then 30 s allowed between reads.
        install(STAGE_DOWNLOAD, model.id, model.displayName) { part ->
            val conn = URL(model.url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            try {
                // Any answer but 200 is a failure, for example "the server answered 404".
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("the server answered ${conn.responseCode}")
                }
                // contentLengthLong is -1 when the server sends no length, which matches Working's
                // unknown size.
                conn.inputStream.use { copy(it, part, conn.contentLengthLong, STAGE_DOWNLOAD) }
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Deletes the installed model, if any. */
    fun remove() {
        // Checked before deleting, so the callback fires only if a model was really removed.
        val wasInstalled = isInstalled()
        modelFile.delete()
        infoFile.delete()
        _state.value = ModelState.NotInstalled
        if (wasInstalled) onReadyChanged(false)
    }

    /**
     * Runs on the IO dispatcher and publishes Working first. On success it renames the part file
     * over the model and writes the info file. On error it deletes the part file and leaves the
     * old model in place.
     */
    private suspend fun install(stage: String, id: String, displayName: String, fetch: suspend (File) -> Unit) {
        val installed = withContext(Dispatchers.IO) {
            _state.value = ModelState.Working(stage, 0L, -1L)
            val part = File(dir, "$MODEL_FILE.part")
            try {
                fetch(part)
                // An empty download or import is rejected, because installedModel would treat a
                // zero-length file as no model.
                if (part.length() == 0L) throw IOException("the file is empty")
                if (!part.renameTo(modelFile)) throw IOException("could not store the model")
                val info = Properties()
                info.setProperty(KEY_ID, id)
                info.setProperty(KEY_NAME, displayName)
                infoFile.outputStream().use { info.store(it, null) }
                true
            } catch (e: CancellationException) {
                part.delete()
                _state.value = currentState()
                throw e
            } catch (e: Exception) {
                part.delete()
                _state.value = ModelState.Failed(e.message ?: e.javaClass.simpleName)
                false
            }
        }
        // The callback runs only after a finished install, never after a failure.
        if (installed) {
            _state.value = currentState()
            onReadyChanged(true)
        }
    }

    /**
     * Copies in 64 KiB reads and publishes progress after each one; a 469 MB file makes at least
     * 7,504 updates.
     */
    private suspend fun copy(input: InputStream, dest: File, total: Long, stage: String) {
        var bytes = 0L
        dest.outputStream().use { out ->
            val buf = ByteArray(BUF_SIZE)
            while (true) {
                // Checked before each read, so cancelling stops the copy within one chunk.
                coroutineContext.ensureActive()
                val read = input.read(buf)
                if (read == -1) break
                out.write(buf, 0, read)
                bytes += read
                _state.value = ModelState.Working(stage, bytes, total)
            }
        }
    }

    private fun currentState(): ModelState =
        installedModel()?.let { ModelState.Installed(it) } ?: ModelState.NotInstalled

    private companion object {
        const val DIR = "models"
        const val MODEL_FILE = "advisor.gguf"
        const val INFO_FILE = "advisor.properties"
        const val KEY_ID = "id"
        const val KEY_NAME = "displayName"
        const val STAGE_IMPORT = "Importing"
        const val STAGE_DOWNLOAD = "Downloading"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val BUF_SIZE = 64 * 1024
    }
}
