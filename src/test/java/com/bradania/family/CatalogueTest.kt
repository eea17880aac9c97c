/*
 * Checks that catalogue, owner and collection-link files encode with "version":1 and decode equal
 * to the original. It also checks that decoding throws SerializationException on another or
 * missing version, wrongly typed values, fractional whole numbers or text that is not JSON.
 */
package com.bradania.family

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.SerializationException
import org.junit.Test

class CatalogueTest {
    private val at = Instant.parse("2024-05-01T09:00:00Z")

    /**
     * Paper p1 fills the optional fields, while p2 leaves year, date, highlights and tags empty or
     * null to test that they round-trip when absent.
     */
    private val catalogue = Catalogue(
        edition = "zotero",
        updatedAt = at,
        libraries = listOf(Catalogue.Library("personal", "My Library")),
        collections = listOf(Catalogue.Collection("c1", "personal", "Reading", papers = listOf("p1"))),
        papers = listOf(
            Paper(
                "p1", "doe2020", "@article{doe2020}", "A title", listOf("Doe, Jane"), 2020, at,
                listOf(Paper.Highlight(3, "a passage")), listOf("tag"),
                "bradania-zotero://open?doc=p1&page=1", "personal", doi = "10.1/x", arxiv = "2001.00001",
            ),
            // Nulls are left out on the wire and must read back from their absence.
            Paper("p2", "roe", "", "Other", emptyList(), null, null, emptyList(), emptyList(), "link", "personal"),
        ),
    )

    @Test
    fun encodedFilesReadBackWithTheirVersion() {
        val text = catalogue.encode()
        assertTrue("\"version\":1" in text)
        val back = Catalogue.decode(text)
        assertEquals(catalogue, back)
        assertEquals(
            listOf(PaperRef("zotero", "personal", "p1"), PaperRef("zotero", "personal", "p2")),
            back.papers.map(back::ref),
        )

        val owner = Owner("zotero", at)
        assertEquals(owner, Owner.decode(owner.encode()))
        val links = CollectionLinks(at, listOf(CollectionLinks.Link("zotero", "personal", "c1", true)))
        assertEquals(links, CollectionLinks.decode(links.encode()))
    }

    @Test
    fun filesOfAnotherVersionOrWithLooseValuesAreRefused() {
        val good = catalogue.encode()
        // Each variant changes one thing: the version number, the version as a string, the version
        // removed, a year with a fraction, a page as a string, or text that is not JSON.
        val refused = listOf(
            good.replace("\"version\":1", "\"version\":2"),
            good.replace("\"version\":1", "\"version\":\"1\""),
            good.replace(",\"version\":1", ""),
            good.replace("\"year\":2020", "\"year\":2020.5"),
            good.replace("\"page\":3", "\"page\":\"3\""),
            "not json",
        )
        for (text in refused) {
            // If a replace matched nothing, the text would still be valid, so this check stops
            // such a variant from passing unnoticed.
            assertTrue(text != good, text)
            assertFailsWith<SerializationException>(text) { Catalogue.decode(text) }
        }
        // A whole number written with a fraction point is still whole.
        assertEquals(2020, Catalogue.decode(good.replace("\"year\":2020", "\"year\":2020.0")).papers[0].year)

        val owner = Owner("zotero", at).encode()
        assertFailsWith<SerializationException> { Owner.decode(owner.replace("\"version\":1", "\"version\":0")) }

        val links = CollectionLinks(at, listOf(CollectionLinks.Link("zotero", "personal", "c1", true))).encode()
        assertFailsWith<SerializationException> { CollectionLinks.decode(links.replace("\"version\":1", "\"version\":1.5")) }
        // subcollections must be a JSON boolean; a string, a number or null is refused.
        for (loose in listOf("\"true\"", "1", "null")) {
            assertFailsWith<SerializationException>(loose) {
                CollectionLinks.decode(links.replace("\"subcollections\":true", "\"subcollections\":$loose"))
            }
        }
    }
}
