package com.bradania.scout.core

import java.time.Instant

/**
 * One reading seed: a paper the user has engaged with, in the minimal shape the core reasons over.
 *
 * Built from a `com.bradania.family.Catalogue` by [SeedBuilder].
 */
data class Seed(
    val ref: String,
    val title: String,
    val firstAuthor: String?,
    val doi: String?,
    val arxiv: String?,
    val annotationCount: Int,   // engagement: more annotations = stronger seed
    val lastOpenedAt: Instant?, // recency: a recently opened paper seeds harder
) {
    /** The DOI used for lookups and deduplication, derived from [doi] and [arxiv]. */
    val lookupDoi: String?
        get() = PaperIdentity.lookupDoi(doi, arxiv)
}
