package org.dalbelio.phonesentry.safety

import android.content.Context

import java.io.File

import org.dalbelio.phonesentry.model.PendingManifest
import org.dalbelio.phonesentry.model.buildRollbackScript

/**
 * Exports a manifest's rollback DATA ([org.dalbelio.phonesentry.model.buildRollbackScript])
 * to a plain file a user can copy to a computer and run over adb.
 *
 * Note this is DATA, not an offer to execute: PhoneSentry does not execute this on the device.
 * We only write a file. Nothing here should auto-run it.
 *
 * Takes a plain [java.io.File] provider, so no Context is needed at call time.
 */
class RollbackScriptExporter(private val targetDir: () -> File?) {

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and export then
     * returns null instead of writing.
     */
    constructor(context: Context) : this({ context.getExternalFilesDir(SUBDIR) })

    /**
     * Writes the rollback script for [manifest] and returns its absolute path, or `null` on any
     * failure. Never throws.
     */
    fun export(manifest: PendingManifest): String? = runCatching {
        val directory = targetDir() ?: return null
        // A failed mkdirs is followed by one more exists() check, so a directory created by
        // someone else in the meantime still counts as success.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) return null
        // Sanitizing drops path separators, which keeps the file inside the directory. For
        // example, "a/b c" becomes "rollback-abc.sh". Ids that sanitize alike overwrite each
        // other's file.
        val file = File(directory, "rollback-${sanitize(manifest.manifestId)}.sh")
        file.writeText(buildRollbackScript(manifest))
        file.absolutePath
    }.getOrNull()

    private companion object {
        /** App-private (external-files) subdirectory. */
        const val SUBDIR = "rollback"

        /** Keeps only letters, digits and '-', capped at 64 characters, for a safe file name. */
        fun sanitize(id: String): String =
            id.filter { it.isLetterOrDigit() || it == '-' }.take(64)
    }
}
