package com.bradania.scout.core

import kotlin.math.abs
import kotlin.math.max

/**
 * The **Daily Pick**: choose the handful of untriaged candidates most worth
 * surfacing.
 *
 * It reuses the existing citation score and only re-ranks it by
 * [DismissalLearning], so repeatedly skipping a trail stops crowding the pick
 * page. It does not hide the candidate, it only ranks it lower.
 *
 * A Daily Pick is **at most [SIZE] cards**, best first.
 */
object DailyPick {

    /** At most this many cards on the pick page. */
    const val SIZE = 3

    /**
     * The effective pick score: the citation score recomputed with each cited
     * seed's weight scaled by that seed's learned multiplier, plus whatever part
     * of the candidate's own score lies beyond the raw citation score. A
     * repeatedly dismissed trail therefore decays.
     */
    fun score(candidate: Candidate, learning: DismissalLearning, weights: SeedWeights = SeedWeights.STANDARD): Double {
        // Citation score from the unscaled weights, used only to split off the part of
        // candidate.score that does not come from citations.
        val raw = weights.citationScore(candidate.cites.map { it.weight })
        // Seeds without dismissals scale by 1.0, so with no dismissals this equals raw and the
        // pick score equals candidate.score whenever that is at least raw.
        val learned = weights.citationScore(candidate.cites.map { it.weight * learning.multiplier(it.seed) })
        // Adds back the non-citation part, e.g. score 5.0 with raw 4.0 adds 1.0; a score below raw
        // adds nothing rather than lowering the result.
        return learned + max(0.0, candidate.score - raw)
    }

    /**
     * The picks: the ids of the top [count] **untriaged** records, best first.
     * Records with any triage decision are already handled and never re-surface
     * here. Ties break by publication date, newest first, then by id.
     */
    fun pick(
        records: List<ScoutRecord>,
        learning: DismissalLearning,
        count: Int = SIZE,
    ): List<String> =
        records.asSequence()
            .filter { it.triage == null }
            .map { it to score(it.candidate, learning) }
            .sortedWith { (a, sa), (b, sb) ->
                when {
                    // Ties on score break by publication date, newest first;
                    // unknown dates sort last.
                    abs(sa - sb) > 1e-9 -> sb.compareTo(sa)
                    // Dates compare as plain text. A null date becomes empty, which sorts lowest
                    // and so lands last under the newest-first order.
                    a.candidate.publicationDate.orEmpty() != b.candidate.publicationDate.orEmpty() ->
                        b.candidate.publicationDate.orEmpty().compareTo(a.candidate.publicationDate.orEmpty())
                    else -> a.id.compareTo(b.id)
                }
            }
            .take(count)
            .map { it.first.id }
            .toList()
}
