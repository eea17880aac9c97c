/*
 * Checks ReaderSigners.trustsProvider against a signature lookup that accepts only the last digest
 * pinned for ZOTERO.
 */
package com.bradania.scout.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderSignersTest {
    @Test
    fun trustsOnlyTheReadersOwnPackageSignedWithItsPinnedCertificate() {
        val pinned = ReaderSigners.bytes(ReaderSigners.PINNED.getValue(ReaderApp.ZOTERO).last())!!
        // Ignores the package name, which leaves the name check to trustsProvider.
        val signed = { _: String, digest: ByteArray -> digest.contentEquals(pinned) }
        assertTrue(ReaderSigners.trustsProvider(ReaderApp.ZOTERO, "com.bradania.zotero", signed))
        assertFalse(ReaderSigners.trustsProvider(ReaderApp.ZOTERO, "com.example.zotero", signed))
        assertFalse(ReaderSigners.trustsProvider(ReaderApp.ZOTERO, null, signed))
        // The ZOTERO digest does not vouch for MENDELEY's package.
        assertFalse(ReaderSigners.trustsProvider(ReaderApp.MENDELEY, "com.bradania.mendeley", signed))
        // A lookup that throws ends in a refusal, not an exception.
        assertFalse(ReaderSigners.trustsProvider(ReaderApp.ZOTERO, "com.bradania.zotero") { _, _ -> error("lookup failed") })
    }
}
