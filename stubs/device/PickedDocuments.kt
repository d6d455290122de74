// Stand-in for the system picker's document provider: hands out content:// Uris for local files,
// with their display name and size, as the picker's provider would. Registered with
// Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY).
package ru.lannolix.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

class PickedDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "ru.lannolix.stubs.documents"
        private val files = ConcurrentHashMap<String, File>()

        fun uri(file: File): Uri {
            files[file.name] = file
            return Uri.parse("content://$AUTHORITY/${Uri.encode(file.name)}")
        }
    }

    private fun file(uri: Uri) = files[uri.lastPathSegment] ?: throw FileNotFoundException(uri.toString())

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Every Uri reports application/pdf here whatever the file holds, whereas a document provider
     * reports each document's own type.
     */
    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
