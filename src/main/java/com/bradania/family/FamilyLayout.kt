package com.bradania.family

/**
 * The names of the files in a family folder.
 */
object FamilyLayout {
    /** The file holding [edition]'s catalogue, e.g. `catalogue-zotero.json`. */
    fun catalogue(edition: String): String = "catalogue-$edition.json"
}
