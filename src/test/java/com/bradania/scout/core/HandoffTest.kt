/*
 * Checks Handoff.plan in three cases. A candidate already in the library opens at the paper's own
 * link, and one that is not held is added through the library's reader by its DOI. One with no
 * identifier gets no link.
 */
package com.bradania.scout.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class HandoffTest {
    @Test
    fun heldPapersOpenInPlaceOthersThroughTheFirstReader() {
        val held = Paper("M1", "m1", "", "Attention", emptyList(), 2017, null, emptyList(), emptyList(),
            "bradania-mendeley://open?doc=M1", "personal", arxiv = "1706.03762")
        val library = LibraryIndex(listOf(Catalogue(edition = "mendeley", updatedAt = Instant.EPOCH, papers = listOf(held))))
        // Joins the reader id and the DOI with a colon, so the plan shows which reader and which
        // DOI were chosen.
        val link = { app: ReaderApp, doi: String -> "${app.id}:$doi" }
        fun plan(doi: String? = null, arxiv: String? = null) =
            Handoff.plan(Candidate(id = "c", doi = doi, arxiv = arxiv, title = "c", score = 1.0), library, link)

        // Held under the arXiv DOI form: the paper's own link.
        assertEquals(Handoff.Plan("bradania-mendeley://open?doc=M1", true), plan(doi = "https://doi.org/10.48550/arXiv.1706.03762"))
        // Not held: a Mendeley-only library adds through Mendeley, by the lookup DOI.
        assertEquals(Handoff.Plan("mendeley:10.48550/arxiv.2005.14165", false), plan(arxiv = "arXiv:2005.14165v2"))
        assertEquals(Handoff.Plan(null, false), plan())
    }
}
