package com.bradania.discovery

import java.time.Instant

/**
 * Everything the follow-up lookup needs to know about one paper in the library.
 */
data class FollowUpSeed(
    /** The paper's id. */
    val id: String,
    /** This paper's own title, from the library. */
    val title: String,
    /** The library's first author, verbatim. */
    val firstAuthor: String? = null,
    /** The paper's DOI, if any. */
    val doi: String? = null,
    val arxiv: String? = null,
    val annotationCount: Int = 0,
    val inkPageCount: Int = 0,
    val lastOpenedAt: Instant? = null,
) {
    /** The one identifier looked up: a normalized DOI, else the arXiv id's own DOI. */
    val lookupDOI: String? get() = FollowUpIdentity.doi(doi) ?: arxiv?.let(FollowUpIdentity::arxivDOI)

    /** Every identifier this paper is already known by. */
    val knownDOIs: Set<String>
        get() = listOfNotNull(FollowUpIdentity.doi(doi), arxiv?.let { FollowUpIdentity.arxivDOI(it) })
            .toSet()
}
