package com.bradania.family

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Where a paper sits in the family: its edition, its library, and its id there. Written as
 * `edition/library/paper`, each part percent-encoded, so any ids read back the same.
 */
data class PaperRef(
    val edition: String,
    val library: String,
    val paper: String,
) {
    /** The text form [parse] reads back. */
    override fun toString(): String = listOf(edition, library, paper).joinToString("/") {
        URLEncoder.encode(it, "UTF-8")
    }

    companion object {
        fun of(edition: String, library: String, paper: String): PaperRef = PaperRef(edition, library, paper)

        /** The ref [text] names; null unless it is three parts with valid escapes. */
        fun parse(text: String): PaperRef? {
            val parts = text.split("/")
            if (parts.size != 3) return null
            val (edition, library, paper) = try {
                parts.map { URLDecoder.decode(it, "UTF-8") }
            } catch (_: IllegalArgumentException) {
                return null
            }
            return PaperRef(edition, library, paper)
        }
    }
}
