package com.bradania.scout.core

import kotlinx.serialization.Serializable

/** A candidate paper recommendation. */
@Serializable
data class Candidate(
    val id: String,
    val doi: String? = null,
    val arxiv: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val venue: String? = null,
    val abstract: String? = null,
    /** Publication date; null when a source does not know it. */
    val publicationDate: String? = null,
    val score: Double,
    val cites: List<CitedSeed> = emptyList(),
) {
    /** Catalogue lookup key derived from the DOI or arXiv id. */
    val key: String?
        get() = PaperIdentity.lookupDoi(doi, arxiv)
}
