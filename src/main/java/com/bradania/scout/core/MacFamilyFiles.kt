package com.bradania.scout.core

import com.bradania.family.FamilyLayout
import java.io.File
import java.io.IOException

/**
 * The family folder on a Mac, made of two places: the shared folder and the app-group container.
 *
 * A catalogue is read from whichever of the two holds the most recently modified copy of it.
 * Everything else is read from and written to the shared folder.
 */
class MacFamilyFiles(
    val shared: FolderFamilyFiles,
    val appGroup: FolderFamilyFiles,
) : FamilyFiles {

    /** The modification time of each copy of [edition]'s catalogue this folder holds, by place. */
    private fun holdings(edition: String): List<Pair<FolderFamilyFiles, Long>> {
        val file = FamilyLayout.catalogue(edition)
        return listOf(shared, appGroup).mapNotNull { copy ->
            val modified = runCatching {
                // A missing copy, a directory, or a lookup that throws counts as no copy, so one
                // bad place never fails the read.
                copy.dir.resolve(file).takeIf(File::isFile)?.lastModified()
            }.getOrNull() ?: return@mapNotNull null
            copy to modified
        }
    }

    /**
     * The newest copy wins. On equal times maxByOrNull keeps the first element, so the shared
     * folder wins a tie. Null when neither place holds the catalogue.
     */
    override fun catalogue(edition: String): String? =
        holdings(edition).maxByOrNull { (_, modified) -> modified }?.let { (copy, _) ->
            copy.catalogue(edition)
        }

    override fun read(name: String): String? = shared.read(name)

    @Throws(IOException::class)
    override fun write(name: String, text: String) = shared.write(name, text)

    /** Whether the app-group container holds a catalogue for [edition]. */
    fun appGroupHas(edition: String): Boolean =
        runCatching {
            // A lookup that throws reads as false.
            appGroup.dir.resolve(FamilyLayout.catalogue(edition)).isFile
        }.getOrDefault(false)

    companion object {
        /** The app group id, also the folder name of its container. */
        const val APP_GROUP = "group.com.bradania.family"

        /** The container folder for the family group under [home]. */
        fun appGroupFolder(home: File): File =
            File(home, "Library/Group Containers/$APP_GROUP")
    }
}
