package com.bradania.family

/**
 * The four Bradania editions, each with its id and Android package name.
 */
enum class FamilyEdition(val id: String, val androidPackage: String) {
    ZOTERO("zotero", "com.bradania.zotero"),
    MENDELEY("mendeley", "com.bradania.mendeley"),
    READ("read", "com.bradania.read"),
    LATEX("latex", "com.bradania.latex"),
    ;

    /**
     * For example, ZOTERO gives com.bradania.zotero.family.
     */
    val authority: String get() = "$androidPackage.family"

    companion object {
        /**
         * Needs an exact package name match; any other name gives null.
         */
        fun ofPackage(name: String): FamilyEdition? = entries.firstOrNull { it.androidPackage == name }
    }
}
