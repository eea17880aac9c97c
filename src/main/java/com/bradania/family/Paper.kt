package com.bradania.family

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One paper of a [Catalogue], as its reader keeps it.
 */
@Serializable
data class Paper(
    /** The reader's id for the paper, unique within its library. */
    val id: String,
    /** The BibTeX entry key. */
    val citeKey: String,
    /** The paper's BibTeX entry. */
    val bibtex: String,
    val title: String,
    /** Authors in citation order, each as "Family, Given". */
    val authors: List<String>,
    @Serializable(with = WholeNumberSerializer::class)
    val year: Int?,
    /** When the paper was last opened in the reader; null when never. */
    @Serializable(with = InstantSerializer::class)
    val lastOpened: Instant?,
    val highlights: List<Highlight>,
    val tags: List<String>,
    /** The link that opens the paper in its reader. */
    val readerLink: String,
    /** The id of the [Catalogue.Library] the paper sits in. */
    val libraryId: String,
    val doi: String? = null,
    val arxiv: String? = null,
) {
    /** A passage highlighted on a page. */
    @Serializable
    data class Highlight(
        @Serializable(with = WholeNumberSerializer::class)
        val page: Int,
        val text: String,
    )
}
