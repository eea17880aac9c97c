package com.bradania.scout.android

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyLayout
import com.bradania.scout.core.FamilyFiles
import com.bradania.scout.core.ReaderApp
import com.bradania.scout.core.ReaderSigners
import com.bradania.scout.core.writeWhole
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The family on Android. Catalogues come from each reader's family content provider, and only from
 * one whose package is signed with that reader's pinned certificate. Scout's own files live in
 * [familyDir].
 */
class ProviderFamilyFiles(private val context: Context) : FamilyFiles {

    /**
     * The reader's catalogue as its provider serves it. Null for an edition that is no reader, a
     * provider that is missing or not trusted, or a catalogue the provider does not hold.
     */
    override fun catalogue(edition: String): String? {
        val app = ReaderApp.entries.firstOrNull { it.id == edition } ?: return null
        val authority = authority(app) ?: return null
        val packageManager = context.packageManager
        val providerPackage = packageManager.resolveContentProvider(authority, 0)?.packageName
        if (!ReaderSigners.trustsProvider(app, providerPackage, packageManager::signedWith)) return null
        return try {
            context.contentResolver.openInputStream(uri(authority, FamilyLayout.catalogue(edition)))
                ?.use { it.readBytes().decodeToString() }
        } catch (_: FileNotFoundException) {
            null
        }
    }

    /** Null when the file is absent. */
    override fun read(name: String): String? =
        familyDir(context).resolve(name).takeIf { it.isFile }?.readText()

    @Throws(IOException::class)
    override fun write(name: String, text: String) {
        writeWhole(familyDir(context).resolve(name), text)
    }

    /**
     * Calls [onChange] on the main thread whenever a reader's provider reports a change. A provider
     * the system refuses to observe (a reader that is not installed) is skipped. Closing stops it.
     */
    fun watch(onChange: () -> Unit): AutoCloseable {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                onChange.invoke()
            }
        }
        val resolver = context.contentResolver
        ReaderApp.entries.mapNotNull(::authority).forEach { authority ->
            runCatching { resolver.registerContentObserver(uri(authority), true, observer) }
        }
        return AutoCloseable { resolver.unregisterContentObserver(observer) }
    }

    private fun authority(app: ReaderApp): String? =
        FamilyEdition.entries.firstOrNull { it.id == app.id }?.authority

    private fun uri(authority: String, path: String = ""): Uri = Uri.parse("content://$authority/$path")
}
