/*
 * Checks ScoutStore.save, which writes the scout state to a file that load reads back and also
 * mirrors discoveries into the family's DiscoverFile. The family files are wrapped so that each
 * written name is logged in writes. The test then counts mirror rewrites across three saves: a
 * first save, a save where only the time changes, and a save after triage.
 */
package com.bradania.scout.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import com.bradania.family.PaperRef
import java.time.Instant
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ScoutStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private val writes = mutableListOf<String>()
    /**
     * Lazy because tmp.root can only be resolved once the rule has created the folder, after
     * construction.
     */
    private val family by lazy {
        object : FamilyFiles {
            val folder = FolderFamilyFiles(tmp.root.resolve("family"))
            override fun catalogue(edition: String) = folder.catalogue(edition)
            override fun read(name: String) = folder.read(name)
            override fun write(name: String, text: String) { writes += name; folder.write(name, text) }
        }
    }
    private val found = Instant.parse("2024-05-01T09:00:00Z")
    private val seed = PaperRef.of("zotero", "personal", "p1")

    /**
     * Each record's candidate cites the single seed with weight 1.0, which becomes the mirror's
     * because list.
     */
    private fun record(id: String, doi: String?, shown: Instant?) = ScoutRecord(
        Candidate(id, doi = doi, title = id, score = 1.0, cites = listOf(CitedSeed(seed.toString(), 1.0))),
        foundAt = found, firstShownAt = shown, id = id,
    )

    @Test
    fun saveMirrorsDiscoveriesAndSkipsARewriteThatOnlyMovesUpdatedAt() {
        // The library's paper p9 has DOI "10.1/A", and the expected mirror links the record with
        // "10.1/a" to p9, so the DOI match ignores case.
        val library = LibraryIndex(listOf(Catalogue(
            edition = "zotero", updatedAt = found,
            papers = listOf(Paper("p9", "k", "", "Held", emptyList(), null, null, emptyList(), emptyList(), "link", "personal", doi = "10.1/A")),
        )))
        // Of these three records, only "a" is expected in the first mirror: "never-shown" was
        // never shown, and "no-identity" has no DOI.
        val state = ScoutState(records = listOf(
            record("a", "10.1/a", found),
            record("never-shown", "10.1/b", null),
            record("no-identity", null, found),
        ))
        val store = ScoutStore(tmp.root.resolve("state.json"), family)

        store.save(state, library, found.plusSeconds(60))
        assertEquals(state, store.load())
        val mirror = DiscoverFile.decode(family.read(DiscoverFile.FILE_NAME)!!)
        assertEquals(found.plusSeconds(60), mirror.updatedAt)
        assertEquals(
            listOf(DiscoverFile.Paper(doi = "10.1/a", because = listOf(seed), foundAt = found, ref = PaperRef.of("zotero", "personal", "p9"))),
            mirror.papers,
        )

        store.save(state, library, found.plusSeconds(120))
        // The second save changes only the time, so no second write happens and the mirror keeps
        // the +60 s updatedAt.
        assertEquals(listOf(DiscoverFile.FILE_NAME), writes)
        assertEquals(found.plusSeconds(60), DiscoverFile.decode(family.read(DiscoverFile.FILE_NAME)!!).updatedAt)

        // A triaged record is mirrored even when it was never shown.
        val sorted = state.copy(records = state.records.map { if (it.id == "no-identity") it else it.copy(triage = Triage.LATER, triagedAt = found) })
        store.save(sorted, library, found.plusSeconds(180))
        // Triage changed the mirrored content, so a second write happens. "10.1/b" now appears
        // although never shown, while the DOI-less record is still left out.
        assertEquals(2, writes.size)
        val rewritten = DiscoverFile.decode(family.read(DiscoverFile.FILE_NAME)!!)
        assertEquals(found.plusSeconds(180), rewritten.updatedAt)
        assertEquals(listOf("10.1/a" to Triage.LATER, "10.1/b" to Triage.LATER), rewritten.papers.map { it.doi to it.triage })
    }
}
