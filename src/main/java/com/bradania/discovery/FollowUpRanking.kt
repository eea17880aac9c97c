package com.bradania.discovery

import kotlin.math.abs

/**
 * The ranked candidate order.
 */
public object FollowUpRanking {
    /**
     * True when [a] should show above [b].
     *
     * Highest score wins (scores within 1e-9 count as equal); ties fall through in this order:
     *  1. publication date — the later one first (a missing date reads as `""`);
     *  2. created date — the same rule;
     *  3. paper identifier — ascending.
     */
    public fun precedes(a: FollowUp, b: FollowUp): Boolean = precedes(Key(a), Key(b))

    /**
     * The same rule as [precedes] for candidates, but reading keys instead of candidates.
     */
    public fun precedes(a: Key, b: Key): Boolean {
        // Scores closer than 1e-9 tie and fall through to dates, so 0.3 and 0.3000000001 are
        // ordered by date.
        if (abs(a.score - b.score) > 1e-9) return a.score > b.score
        // Dates compare as plain text, so later-first holds only for text-sortable forms such as
        // "2021-03-01" > "2020-12-31"; a missing date sorts after every non-empty one.
        val aPublished = a.publicationDate.orEmpty()
        val bPublished = b.publicationDate.orEmpty()
        if (aPublished != bPublished) return aPublished > bPublished
        val aCreated = a.createdDate.orEmpty()
        val bCreated = b.createdDate.orEmpty()
        if (aCreated != bCreated) return aCreated > bCreated
        // The final tiebreak orders distinct ids strictly; equal ids precede in neither direction.
        return a.id < b.id
    }

    /**
     * One follow-up boiled down to the part of it the rule may read.
     */
    public data class Key(
        val score: Double,
        val publicationDate: String?,
        val createdDate: String?,
        val id: String,
    ) {
        /** A candidate reduced to its sort key. */
        public constructor(followUp: FollowUp) : this(
            score = followUp.score,
            publicationDate = followUp.publicationDate,
            createdDate = followUp.createdDate,
            id = followUp.id,
        )
    }
}
