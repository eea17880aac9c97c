package com.bradania.discovery

import java.time.Instant
import kotlin.math.log2
import kotlin.math.max

/**
 * Weights for scoring an open work for likely follow-up, and for its citation and theme signals.
 */
data class FollowUpWeights(
    val base: Double = 1.0,
    val annotation: Double = 0.5,
    val handwriting: Double = 1.0,
    val theme: Double = 1.5,
    val openedRecently: Double = 1.0,
    val recentDays: Double = 30.0,
    val openedLately: Double = 0.5,
    val lateDays: Double = 90.0,
    /** Logarithmic damping for high‑citation (classic) works. ``null`` removes damping. */
    val classicScale: Double? = 500.0,
    /** Multi-citation bonus applied when two or more cited papers are given. */
    val multiCite: Double = 1.5,
    /** Theme‑proximity signal: weight × proximity where proximity linearly rises
     *  from 0 at the floor to 1 at full (=1.0) similarity. */
    val proximity: Double = 2.0,
    /** Weak-proximity floor for theme matches before they contribute. */
    val proximityFloor: Float = 0.5f
) {

    /** Follow-up weight of `of`, given the themes it was matched to (empty = not found). */
    fun weight(of: FollowUpSeed, themes: List<String>, now: Instant): Double {
        var w = base
        // Negative annotation counts are clamped to zero, so the log term is never negative. For
        // example, 3 annotations add 0.5 × log2(4) = 1.0.
        w += annotation * log2(1.0 + max(0, of.annotationCount).toDouble())
        if (of.inkPageCount > 0) w += handwriting
        if (themes.isNotEmpty()) w += theme
        of.lastOpenedAt?.let { last ->
            val days = now.secondsSince(last) / SECONDS_PER_DAY
            // The windows are exclusive: an open within recentDays earns only openedRecently, and
            // one older than lateDays earns nothing.
            when {
                days <= recentDays -> w += openedRecently
                days <= lateDays -> w += openedLately
            }
        }
        return w
    }

    /** Damping factor for classic works, from their cited-by count. */
    fun classicFactor(citedByCount: Int?): Double {
        val f = classicScale ?: return 1.0
        if (f <= 0.0) return 1.0
        val c = citedByCount ?: return 1.0
        if (c <= 0) return 1.0
        // The factor is 1 at zero citations and falls slowly after that. With scale 500, 500
        // citations give 1 / (1 + log10 2) ≈ 0.77, and 4500 give 0.5.
        val log = kotlin.math.log10((c.toDouble() / f) + 1.0)
        return 1.0 / (1.0 + log)
    }

    /** Citation score: the summed weights of `cited`, boosted when two or more are given. */
    fun citationScore(cited: List<FollowUpCitedPaper>): Double {
        val base = cited.sumOf { it.weight }
        // With weights 1.0 and 0.5 the score is 1.5 × 1.5 = 2.25. An empty list scores 0.
        return if (cited.size >= 2) base * multiCite else base
    }

    /** Theme‑proximity score for one match; ``null`` or matches below the floor score 0. */
    fun proximityScore(themeMatch: FollowUpThemeMatch?): Double {
        val m = themeMatch ?: return 0.0
        if (!isNear(m)) return 0.0
        // This guards the division below against a zero or negative denominator.
        if (proximityFloor >= 1f) return 0.0
        // With floor 0.5 and similarity 0.75 the score is 2.0 × 0.25 / 0.5 = 1.0.
        return proximity * (m.similarity - proximityFloor) / (1f - proximityFloor)
    }

    fun isNear(themeMatch: FollowUpThemeMatch): Boolean =
        themeMatch.similarity >= proximityFloor

    companion object {
        val STANDARD = FollowUpWeights()
    }
}
