package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One cited library paper's desk account: the annotation and ink-page counts,
 * the covered theme tags, and when the paper was last open.
 *
 * @property seedId the cited paper's identifier, the [heavierFirst] tiebreak key.
 * @property title the cited paper's title.
 * @property annotationCount total annotations on the paper.
 * @property inkPageCount pages carrying any ink at all.
 * @property themes the covered theme tags.
 * @property lastOpenedAt when the paper was last open, or null when never;
 *   milliseconds on the wire.
 * @property citedByCount the item's "cited by" count, or null when no signal
 *   is supplied.
 * @property weight the ranking weight.
 */
@Serializable
data class FollowUpCitedPaper(
    val seedId: String,
    val title: String,
    val annotationCount: Int,
    val inkPageCount: Int,
    val themes: List<String>,
    @Serializable(with = InstantMillisSerializer::class)
    val lastOpenedAt: Instant? = null,
    val citedByCount: Int? = null,
    val weight: Double,
) {
    /**
     * heavierFirst is a strict order: it returns false for a paper against itself, and ties in
     * weight fall to String comparison by UTF-16 code units, so "B" precedes "a". For two papers
     * both weighing 2.0 with ids "p1" and "p2", "p1" comes first.
     */
    companion object {
        /**
         * Heavier [weight] first, ties to lexicographically smaller [seedId].
         */
        fun heavierFirst(
            a: FollowUpCitedPaper,
            b: FollowUpCitedPaper,
        ): Boolean = if (a.weight == b.weight) a.seedId < b.seedId else a.weight > b.weight
    }
}
