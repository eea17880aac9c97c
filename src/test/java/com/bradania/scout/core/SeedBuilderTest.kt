/*
 * Checks SeedBuilder.seeds over two shelves. Papers that share a DOI collapse to the heavier copy,
 * and a tie keeps the copy seen first. Seeds without a DOI are never merged. The result is ordered
 * by weight, then by ref.
 */
package com.bradania.scout.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SeedBuilderTest {
    private val now = Instant.parse("2026-03-02T08:00:00Z")

    /**
     * Each paper gets `notes` highlights; by the test's own numbers one highlight weighs 1.5 and
     * three weigh 2.0.
     */
    private fun paper(id: String, doi: String?, notes: Int) = Paper(id, id, "", id, listOf("A, B"), 2020, null,
        List(notes) { Paper.Highlight(it + 1, "h") }, emptyList(), "bradania-zotero://open?doc=$id", "personal", doi = doi)

    private fun shelf(edition: String, vararg papers: Paper) = Catalogue(edition = edition, updatedAt = now, papers = papers.toList())

    @Test
    fun dedupesByDoiKeepingTheHeavierCopyThenOrdersByWeightAndRef() {
        val seeds = SeedBuilder.seeds(listOf(
            shelf("zotero", paper("z1", "10.1/same", 1), paper("z2", null, 0), paper("z3", "10.1/tie", 3)),
            shelf("mendeley", paper("m1", "https://doi.org/10.1/SAME", 3), paper("m2", null, 0), paper("m3", "10.1/tie", 3)),
        ), now = now)
        // m1 (2.0) outweighs z1 (1.5); the tie keeps the earlier z3; DOI-less seeds are all kept.
        assertEquals(listOf("mendeley/personal/m1", "zotero/personal/z3", "mendeley/personal/m2", "zotero/personal/z2"),
            seeds.map { it.ref })
    }
}
