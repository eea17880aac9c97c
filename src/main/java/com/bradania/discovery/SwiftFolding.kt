package com.bradania.discovery

import java.text.Normalizer
import java.util.Locale

/**
 * Swift's canonical case+diacritic folding, locale-invariant:
 * a leading halfwidth/fullwidth form is NFKC-mapped, then the cluster is
 * case-folded, decomposed to NFD, stripped of the diacritic classes
 * U+0300...U+036F, U+1AB0...U+1AFF, U+1DC0...U+1DFF, U+20D0...U+20FF,
 * U+FE20...U+FE2F, and recomposed to NFC.
 */
object SwiftFolding {
    fun fold(text: String): String {
        val result = StringBuilder(text.length)
        // Folds one grapheme cluster at a time.
        for (cluster in Graphemes.clusters(text)) result.append(foldCluster(cluster))
        return result.toString()
    }

    private fun foldCluster(cluster: String): String {
        var scalars = cluster
        val first = scalars.codePointAt(0)
        if (first in 0xFF01..0xFFEF) {
            val mapped = Normalizer.normalize(String(Character.toChars(first)), Normalizer.Form.NFKC)
            scalars = mapped + scalars.substring(Character.charCount(first))
        }
        val cased = caseFolded(scalars)
        val nfd = Normalizer.normalize(cased, Normalizer.Form.NFD)
        val kept = StringBuilder(nfd.length)
        var i = 0
        while (i < nfd.length) {
            val cp = nfd.codePointAt(i)
            if (!cp.isFoldedDiacritic()) kept.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return Normalizer.normalize(kept, Normalizer.Form.NFC)
    }

    // Locale-invariant lower/upper/lower round trip.
    private fun caseFoldOne(s: String): String = s.lowercase(Locale.ROOT)
        .uppercase(Locale.ROOT).lowercase(Locale.ROOT)

    // Text containing U+0131 is split, folded piece by piece and re-joined.
    private fun caseFolded(text: String): String =
        if ('\u0131' !in text) caseFoldOne(text)
        else text.split(*charArrayOf()).joinToString("") { caseFoldOne(it) }

    private fun Int.isFoldedDiacritic(): Boolean =
        this in 0x0300..0x036F || this in 0x1AB0..0x1AFF || this in 0x1DC0..0x1DFF ||
            this in 0x20D0..0x20FF || this in 0xFE20..0xFE2F
}
