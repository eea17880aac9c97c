package com.bradania.scout.core

import com.bradania.family.Catalogue

/** A sibling reader app, with its handoff scheme and store links. */
enum class ReaderApp(val id: String, val androidPackage: String) {
    ZOTERO(id = "zotero", androidPackage = "com.bradania.zotero"),
    MENDELEY(id = "mendeley", androidPackage = "com.bradania.mendeley"),
    ;

    /** bradania-<reader>:// — the reader's own scheme, its handoff URL */
    val scheme: String get() = "bradania-$id"

    val appUrl: String get() = "$scheme://"

    val playUrl: String get() = "https://play.google.com/store/apps/details?id=$androidPackage"

    fun downloadUrl(system: String): String = "https://downloads.example/download/$system/$id"

    companion object {
        /** Which reader a handoff URL belongs to, or null if none */
        fun ofUrl(url: String): ReaderApp? {
            // Schemes are matched lowercased; the ids, and so the schemes, are already lowercase.
            val scheme = Handoff.scheme(url)?.lowercase() ?: return null
            return entries.firstOrNull { it.scheme == scheme }
        }

        /**
         * The "add references" order: Zotero first by default, Mendeley
         * first when the catalogues carry Mendeley but not Zotero.
         */
        fun addOrder(catalogues: List<Catalogue>): List<ReaderApp> {
            val editions = catalogues.map { it.edition }.toSet()
            // Mendeley leads only when Mendeley is present and Zotero absent; both present or
            // neither present keeps Zotero first.
            return if (MENDELEY.id in editions && ZOTERO.id !in editions) {
                listOf(MENDELEY, ZOTERO)
            } else {
                listOf(ZOTERO, MENDELEY)
            }
        }
    }
}
