/*
 * Holds the result of one follow-up run: its outcome, the lists of matches and library events it
 * found, two flags for reduced paths, and the count and cost of ranking calls. Every field but the
 * outcome has an empty or zero default, so a run that never started can be reported with the
 * outcome alone. The nested sealed classes let callers use an exhaustive when to tell outcomes and
 * stop reasons apart.
 */
package com.bradania.discovery

/**
 * The result of a follow-up run. [followUps] are the matches found by this run; [more] lists
 * other papers that also qualify but are shown only on request. [citingDeferred] and
 * [keylessFallback] flag runs that had to take a reduced path.
 */
data class FollowUpReport(
    val outcome: Outcome,
    val followUps: List<FollowUp> = emptyList(),
    val more: List<FollowUp> = emptyList(),
    val citingDeferred: Boolean = false,
    val keylessFallback: Boolean = false,
    val newCandidateCount: Int = 0,
    /** Tracked papers with a newly published version. */
    val publishedVersions: List<FollowUpLibraryEvent> = emptyList(),
    /** Tracked papers flagged retracted or withdrawn. */
    val retractions: List<FollowUpLibraryEvent> = emptyList(),
    /** Ranking calls made this run. */
    val calls: Int = 0,
    /** USD cost of those ranking calls. */
    val costUSD: Double = 0.0,
) {
    /**
     * Only Stopped carries a Stop, so the reason for an early end is read by unwrapping Stopped.
     */
    sealed class Outcome {
        /** Ran to its natural end. */
        data object Completed : Outcome()

        /** Did not run. Retry when [until]. */
        data class Deferred(val until: java.time.Instant) : Outcome()

        /** No usable network at all. */
        data object NetworkOff : Outcome()

        /** Ran but stopped early. */
        data class Stopped(val stop: Stop) : Outcome()
    }

    /** Why a run stopped early. */
    sealed class Stop {
        /**
         * The retry time is nullable, so a caller must handle a rate-limited stop that has no
         * time.
         */
        data class RateLimited(val retryAt: java.time.Instant?) : Stop()
        /**
         * Carries no data, unlike the other timed stops.
         */
        data object CallLimit : Stop()
        /**
         * The reset time is nullable, like the retry time of RateLimited.
         */
        data class Budget(val resetAt: java.time.Instant?) : Stop()
        /** An error aborted the run. */
        data object Failed : Stop()
    }
}
