/*
 * Checks MacFamilyFiles over a shared and a group folder. A catalogue is read from whichever copy
 * was modified last, and the shared copy wins ties. Other files are written and read in the shared
 * folder alone.
 */
package com.bradania.scout.core

import com.bradania.family.FamilyLayout
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MacFamilyFilesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun newestCatalogueCopyWinsTiesGoToTheSharedFolder() {
        val root = tmp.root
        val shared = FolderFamilyFiles(root.resolve("shared"))
        val group = FolderFamilyFiles(root.resolve("group"))
        val mac = MacFamilyFiles(shared, group)
        val name = FamilyLayout.catalogue("zotero")
        // Writes the copy and sets its modification time, and that time decides which copy wins.
        fun put(place: FolderFamilyFiles, text: String, modified: Long) {
            place.write(name, text)
            place.dir.resolve(name).setLastModified(modified)
        }

        assertNull(mac.catalogue("zotero"))
        put(group, "group", 2_000_000)
        assertEquals("group", mac.catalogue("zotero"))
        put(shared, "shared", 1_000_000)
        // The shared copy exists but is older, so group still wins. The later puts give shared
        // first a newer time, then an equal one.
        assertEquals("group", mac.catalogue("zotero"))
        put(shared, "shared", 3_000_000)
        assertEquals("shared", mac.catalogue("zotero"))
        put(group, "group", 3_000_000)
        assertEquals("shared", mac.catalogue("zotero"))

        // Other files live in the shared folder only, replaced whole.
        mac.write("notices-ledger.json", "old")
        mac.write("notices-ledger.json", "new")
        assertEquals("new", shared.read("notices-ledger.json"))
        assertNull(group.read("notices-ledger.json"))
        assertEquals(setOf(name, "notices-ledger.json"), shared.dir.list()!!.toSet())
    }
}
