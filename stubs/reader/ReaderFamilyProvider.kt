// Stands in for a reader app's family content provider (the Zotero and Mendeley editions,
// authority "<package>.family"), which lives in another app that can't be had here. It serves the
// files the reader publishes, such as its catalogue, read-only at content://<authority>/<file name>.
package com.bradania.reader

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the files in [folder] for its authority. The reader writes them with [publish], which
 * also tells the provider's observers.
 */
class ReaderFamilyProvider : ContentProvider() {
    private lateinit var authority: String

    override fun attachInfo(context: Context, info: ProviderInfo) {
        authority = info.authority
        super.attachInfo(context, info)
    }

    override fun onCreate(): Boolean = true

    /** Read-only; a file the reader has not published is not found. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("read-only provider")
        val file = File(folder(context!!, authority), uri.path.orEmpty().removePrefix("/"))
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "application/json"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    companion object {
        /** Where the reader behind [authority] keeps the files it serves. */
        fun folder(context: Context, authority: String): File =
            context.filesDir.resolve("reader-family/$authority")

        /** The reader publishes [text] as [name] and notifies the provider's observers. */
        fun publish(context: Context, authority: String, name: String, text: String) {
            val file = File(folder(context, authority), name)
            file.parentFile?.mkdirs()
            file.writeText(text)
            context.contentResolver.notifyChange(Uri.parse("content://$authority/$name"), null)
        }
    }
}
