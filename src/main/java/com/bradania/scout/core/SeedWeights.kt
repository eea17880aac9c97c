package com.bradania.scout.core

import java.time.Instant
import kotlin.math.log2
import kotlin.math.max

/**
 * Pure seed-weighting.
 *
 * Used for two things with ONE rule:
 *   - ordering the seed set (highest-engagement first), and
 *   - breaking DOI ties in the dedupe (a repeat replaces the kept seed only when its weight is
 *     strictly higher; ties keep the earlier copy).
 *
 * Defaults: `log2(annotations+1)` engagement, +1.0 for opened within 30 days, +0.5 for within 90.
 */
data class SeedWeights(
    val base: Double = 1.0,
    val annotation: Double = 0.5,        // per log2(1 + annotation_count)
    val openedRecently: Double = 1.0,    // opened within [recentDays]
    val recentDays: Double = 30.0,
    val openedLately: Double = 0.5,      // opened within [lateDays] (but not recent)
    val lateDays: Double = 90.0,
    val multiCite: Double = 1.5,         // multiplier when >= 2 seeds cite the same paper
) {
    /**
     * Engagement weight of a seed — [base] + [annotation]·log2(1+n) + recency bonus. Unknown
     * [Seed.lastOpenedAt] scores without a recency bonus.
     */
    fun weight(seed: Seed, now: Instant): Double {
        // Negative counts are clamped to zero. Example: 3 annotations give 1.0 + 0.5·log2(4) =
        // 2.0.
        var w = base + annotation * log2(1.0 + max(0, seed.annotationCount))
        val opened = seed.lastOpenedAt ?: return w
        // Days are fractional. An open time later than now gives negative days and so earns the
        // recent bonus.
        val days = (now.toEpochMilli() - opened.toEpochMilli()).toDouble() / 86_400_000.0
        when {
            // Both bounds are inclusive. Example: 3 annotations opened 10 days ago weigh 2.0 + 1.0
            // = 3.0; opened 60 days ago, 2.5.
            days <= recentDays -> w += openedRecently
            days <= lateDays -> w += openedLately
        }
        return w
    }

    /** Candidate score from the citing-seed [weights]: their sum × [multiCite] when >= 2 seeds cite it. */
    fun citationScore(weights: List<Double>): Double {
        val s = weights.sum()
        // Example: weights [2.0, 1.0] give 3.0 × 1.5 = 4.5. A single citing seed gets no
        // multiplier, and an empty list scores 0.0.
        return if (weights.size >= 2) s * multiCite else s
    }

    companion object {
        /** The default tuning. */
        val STANDARD = SeedWeights()
    }
}
