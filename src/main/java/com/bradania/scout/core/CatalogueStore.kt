package com.bradania.scout.core

import com.bradania.family.Catalogue

/**
 * The library the scout reads. Reads the Zotero edition and, where present, the Mendeley one.
 * Absent or unreadable catalogues are skipped, so loading degrades to the rest of the library
 * rather than failing.
 */
object CatalogueStore {

    /** Editions to read, in order. */
    val EDITIONS = listOf(ReaderApp.ZOTERO.id, ReaderApp.MENDELEY.id)

    /** Decode whatever editions [files] exposes, in [EDITIONS] order. Empty when [files] is null. */
    fun load(files: FamilyFiles?): List<Catalogue> {
        if (files == null) return emptyList()
        // Each edition fails alone, so one unreadable edition still leaves the others.
        return EDITIONS.mapNotNull { edition ->
            val raw = runCatching { files.catalogue(edition) }.getOrNull() ?: return@mapNotNull null
            // A catalogue whose decoded edition differs from the one requested is dropped rather
            // than returned under the wrong edition.
            runCatching { Catalogue.decode(raw) }.getOrNull()?.takeIf { it.edition == edition }
        }
    }

}
