package jp.pelveno.lifearchive.data.importers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/**
 * Files handed to the app as content URIs, as a share sheet or the file picker would hand them:
 * name and size by query, type by extension, bytes by openFile. A missing file cannot be opened.
 */
class SourceFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(fileOf(uri).name, fileOf(uri).length()))
        }

    override fun getType(uri: Uri): String = when (fileOf(uri).extension) {
        "md" -> "text/markdown"
        "txt" -> "text/plain"
        "png" -> "image/png"
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        private const val AUTHORITY = "test.sourcefiles"
        private lateinit var dir: File

        private fun fileOf(uri: Uri) = File(dir, uri.lastPathSegment!!)

        /** Registers the provider over a new empty directory. */
        fun register() {
            dir = Files.createTempDirectory("incoming").toFile()
            Robolectric.buildContentProvider(SourceFiles::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
        }

        /** Writes [bytes] as [name] and returns its URI. */
        fun put(name: String, bytes: ByteArray): Uri = uri(name).also { File(dir, name).writeBytes(bytes) }

        /** The URI of [name], whether or not it was written. */
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}
