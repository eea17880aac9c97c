package com.bradania.scout.core

import com.bradania.family.FamilyLayout
import java.io.File
import java.io.IOException

/**
 * Family files kept in one folder: the catalogues under their [FamilyLayout] names, every other
 * file under its own name.
 */
class FolderFamilyFiles(val dir: File) : FamilyFiles {

    override fun catalogue(edition: String): String? = read(FamilyLayout.catalogue(edition))

    /** Null when the file is missing or is not a plain file. */
    override fun read(name: String): String? = dir.resolve(name).takeIf(File::isFile)?.readText()

    /** Written whole, creating the folder when needed. */
    @Throws(IOException::class)
    override fun write(name: String, text: String) = writeWhole(dir.resolve(name), text)
}
