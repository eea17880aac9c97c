package com.bradania.scout.core

/**
 * Something that can turn the library's seeds into [Candidate]s, either a live engine or the
 * offline fixture.
 */
interface CandidateSource {
    /** Candidate papers for these seeds. */
    suspend fun candidates(seeds: List<Seed>): List<Candidate>

    /** True when the source serves sample data rather than live results. Default `false`. */
    val isSample: Boolean get() = false
}
