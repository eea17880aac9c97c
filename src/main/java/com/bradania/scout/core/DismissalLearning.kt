package com.bradania.scout.core

import kotlin.math.max
import kotlin.math.pow

/**
 * The dismissal-memory: repeatedly dismissing candidates from the same seed
 * quietly ranks that seed's trail lower.
 *
 * Learning is **per seed**, not a global downweight of one candidate: each
 * dismissed candidate docks the seeds it cites, and those multipliers scale the
 * seeds' citation weights when a candidate is scored. Any other triage decision
 * counts as a keep for the cited seeds and offsets their dismissals.
 */
class DismissalLearning(records: List<ScoutRecord>) {
    /** Per-seed multiplier in (0, 1]; seeds without dismissals are absent (treat as 1). */
    val multipliers: Map<String, Double>

    init {
        // Per seed: how many dismissed candidates cite it, and how many candidates
        // with any other triage decision.
        val dismissed = HashMap<String, Int>()
        val credited = HashMap<String, Int>()
        for (record in records) {
            // Untriaged records neither dock nor credit any seed.
            val triage = record.triage ?: continue
            // The set counts a seed once per candidate, even when the candidate cites it several
            // times.
            for (seedId in record.candidate.cites.map { it.seed }.toSet()) {
                if (triage == Triage.DISMISSED) dismissed[seedId] = (dismissed[seedId] ?: 0) + 1
                else credited[seedId] = (credited[seedId] ?: 0) + 1
            }
        }
        // Only seeds with at least one dismissal get an entry. Three dismissals and one keep give
        // 0.7^2 = 0.49, and five dismissals with no keeps give 0.168, which is raised to the 0.25
        // floor.
        multipliers = dismissed.mapValues { (seedId, d) -> multiplier(d, credited[seedId] ?: 0) }
    }

    /** The multiplier for one seed, 1.0 when no dismissed candidate cites it. */
    fun multiplier(seed: String): Double = multipliers[seed] ?: 1.0

    companion object {
        /** Per-dismissal decay factor. */
        const val STEP = 0.7

        /** Lower bound of a seed's multiplier. */
        const val FLOOR = 0.25

        /** [STEP] raised to the number of dismissals beyond keeps, never below [FLOOR]. */
        fun multiplier(dismissed: Int, kept: Int): Double =
            max(FLOOR, STEP.pow(max(0, dismissed - kept)))
    }
}
