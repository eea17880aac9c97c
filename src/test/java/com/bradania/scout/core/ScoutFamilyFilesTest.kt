/*
 * Checks that the notices ledger and the discover mirror both survive an encode and decode, and
 * that each decoder refuses either file's text once its version field is changed from 1 to 2, 0 or
 * null. Each refusal must be UnknownFileVersion.
 */
package com.bradania.scout.core

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.Test

class ScoutFamilyFilesTest {
    @Test
    fun ledgerAndMirrorOfAnUnknownVersionAreRefused() {
        val ledger = NoticesLedger(listOf(NoticesLedger.Entry("scout", Instant.parse("2024-05-01T09:00:00Z"), "morning"))).encode()
        val mirror = DiscoverFile(emptyList(), Instant.parse("2024-05-01T09:00:00Z")).encode()
        assertEquals(1, NoticesLedger.decode(ledger).last.size)
        assertEquals(emptyList(), DiscoverFile.decode(mirror).papers)
        for (text in listOf(ledger, mirror)) {
            for (other in listOf("\"version\":2", "\"version\":0", "\"version\":null")) {
                assertFailsWith<UnknownFileVersion>(other) { NoticesLedger.decode(text.replace("\"version\":1", other)) }
                assertFailsWith<UnknownFileVersion>(other) { DiscoverFile.decode(text.replace("\"version\":1", other)) }
            }
            // The comma before the field is removed with it so the JSON stays well formed.
            // DiscoverFile.decode must then refuse a file with no version at all.
            assertFailsWith<UnknownFileVersion> { DiscoverFile.decode(text.replace(",\"version\":1", "")) }
        }
    }
}
