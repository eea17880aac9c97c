/*
 * Checks that PaperRef's slash-separated text form reads back and that malformed text parses to
 * null.
 */
package com.bradania.family

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Test

class PaperRefTest {
    @Test
    fun textFormReadsBackAndMalformedTextIsRefused() {
        // Slashes, spaces, plus signs, percent signs and non-ASCII text inside parts must survive
        // the round trip.
        for (ref in listOf(PaperRef.of("zotero", "personal", "ABC123"), PaperRef.of("a/b", "c d+e", "50%é"))) {
            assertEquals(ref, PaperRef.parse(ref.toString()))
        }
        assertEquals(PaperRef("zotero", "personal", "ABC123"), PaperRef.parse("zotero/personal/ABC123"))
        // These have the wrong part count or bad percent escapes.
        for (text in listOf("", "zotero", "zotero/personal", "zotero/personal/a/b", "zotero/personal/%zz", "zotero/%/x")) {
            assertNull(PaperRef.parse(text), text)
        }
    }
}
