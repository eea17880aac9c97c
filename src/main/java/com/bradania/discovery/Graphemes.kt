package com.bradania.discovery

import kotlin.math.max

/** Grapheme-cluster segmentation following a subset of the UAX #29 boundary rules. */
object Graphemes {

    /** Cluster start boundaries in UTF-16 units, plus the end: a[i]..a[i+1] is cluster i. */
    fun boundaries(text: String): IntArray {
        // The end offset is always appended, so an empty string yields [0], zero clusters and an
        // empty prefix.
        val out = ArrayList<Int>(text.length + 1)
        var prev = -1
        var riRun = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Whether `cp` continues the cluster that `prev` belongs to.
            val join = prev >= 0 && (
                (prev == 0x000D && cp == 0x000A) ||                              // GB3   CR LF
                    (!(isControl(prev) || isControl(cp)) &&                      // GB4/5 break around controls
                        ((isHangulL(prev) && (isHangulL(cp) || isHangulV(cp) ||  // GB6/7/8 Hangul
                            isHangulLV(cp) || isHangulLVT(cp))) ||
                            ((isHangulLV(prev) || isHangulV(prev)) &&
                                (isHangulV(cp) || isHangulT(cp))) ||
                            ((isHangulLVT(prev) || isHangulT(prev)) && isHangulT(cp)) ||
                            isExtend(cp) ||                                      // GB9/9a Extend+ZWJ, SpacingMark
                            (prev == 0x200D && isPictographic(cp)) ||            // GB11  emoji ZWJ
                            (isRegionalIndicator(prev) && isRegionalIndicator(cp) && riRun % 2 == 1))) // GB12/13
                )
            // prev starts at -1, so the first code point always opens a cluster.
            if (!join) out.add(i)
            // Length of the current run of joined regional indicators, for GB12/13 pairing.
            riRun = if (isRegionalIndicator(cp)) (if (join) riRun + 1 else 1) else 0
            // A supplementary code point advances two UTF-16 units, which keeps surrogate pairs
            // inside one cluster.
            i += Character.charCount(cp)
            prev = cp
        }
        out.add(text.length)
        return out.toIntArray()
    }

    /** The clusters themselves, in order. Concatenating the result rebuilds the input. */
    fun clusters(text: String): List<String> {
        val b = boundaries(text)
        return List(b.size - 1) { text.substring(b[it], b[it + 1]) }
    }

    /** Grapheme clusters in text. */
    fun count(text: String): Int = boundaries(text).size - 1

    /** First ``n`` grapheme clusters of text, whole. Boundary-safe by construction (a cluster
     *  is emitted or not). */
    fun prefix(text: String, n: Int): String {
        val b = boundaries(text)
        // A negative n yields an empty string, and an n at or past the count returns the whole
        // text.
        return if (n >= b.size - 1) text else text.substring(0, b[max(0, n)])
    }

    // -- character-class predicates -------

    private fun isControl(cp: Int): Boolean {
        val t = Character.getType(cp)
        return t == Character.CONTROL.toInt() ||
            t == Character.LINE_SEPARATOR.toInt() || t == Character.PARAGRAPH_SEPARATOR.toInt()
    }

    /**
     * Spacing marks are counted here too, so GB9a needs no separate case.
     */
    private fun isExtend(cp: Int): Boolean {
        val t = Character.getType(cp)
        return t == Character.NON_SPACING_MARK.toInt() ||
            t == Character.ENCLOSING_MARK.toInt() ||
            t == Character.COMBINING_SPACING_MARK.toInt() ||
            cp == 0x200C || cp == 0x200D ||                                    // ZWNJ / ZWJ
            cp in 0xFE00..0xFE0F || cp in 0xE0100..0xE01EF ||                  // VS1-16 / VS17-256
            cp in 0x1F3FB..0x1F3FF || cp == 0xFF9E || cp == 0xFF9F ||          // emoji/kana mods
            cp in 0xE0020..0xE007F                                             // tag chars
    }

    /**
     * Precomposed syllables come in blocks of 28. An index that is a multiple of 28 has no final
     * consonant, which makes it LV, and every other index is LVT.
     */
    private fun isHangulLV(cp: Int) = cp in 0xAC00..0xD7A3 && (cp - 0xAC00) % 28 == 0

    private fun isHangulLVT(cp: Int) = cp in 0xAC00..0xD7A3 && (cp - 0xAC00) % 28 != 0

    private fun isHangulL(cp: Int) = cp in 0x1100..0x115F || cp in 0xA960..0xA97C

    private fun isHangulT(cp: Int) = cp in 0x11A8..0x11FF || cp in 0xD7CB..0xD7FB

    private fun isHangulV(cp: Int) = cp in 0x1160..0x11A7 || cp in 0xD7B0..0xD7C6

    private fun isPictographic(cp: Int) =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF

    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF
}
