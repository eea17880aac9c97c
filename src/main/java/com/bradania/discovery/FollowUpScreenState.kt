package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Everything the Follow-up screen reads, kept in a file of its own.
 */
@Serializable
data class FollowUpScreenState(
    @Required
    val version: Int = CURRENT_VERSION,
    /** The browsable batch of library events, deduplicated and sorted by id. */
    @Required
    val events: List<FollowUpLibraryEvent> = emptyList(),
    /** Dismissed library events by id. */
    @Required
    val dismissed: Set<String> = emptySet(),
    /** The last recorded attempt. */
    val lastAttempt: FollowUpSchedule.Attempt? = null,
    /** When the library batch was last seen. */
    @Serializable(with = InstantMillisSerializer::class)
    val seenBatchAt: Instant? = null,
    /**
     * When each paper's retractions were last looked up, keyed by seed id; consulted by
     * [retractionLookupIsDue] and trimmed by [forgetRetractionLookups].
     */
    val retractionLookups: Map<String, @Serializable(with = InstantMillisSerializer::class) Instant> = emptyMap(),
) {
    /** Is [seedId] due for another retraction lookup at [now], by the shared [FollowUpSchedule] clock? */
    fun retractionLookupIsDue(seedId: String, now: Instant): Boolean =
        FollowUpSchedule.paperIsDue(retractionLookups[seedId], now)

    /**
     * Absorb one paper's retraction pass into the state: only a completed report counts. The
     * paper's earlier retraction events are replaced by this report's retractions for [of],
     * its lookup is stamped with [at], and stale lookups are then forgotten. Pure.
     */
    fun absorbRetraction(of: String, report: FollowUpReport, at: Instant): FollowUpScreenState {
        // Any outcome other than Completed returns the state unchanged, so neither the events nor
        // the lookup stamp move.
        if (report.outcome != FollowUpReport.Outcome.Completed) return this
        // Only this seed's retractions are dropped; its published-version events and other seeds'
        // retractions stay.
        val kept = events.filterNot { it.seedId == of && it.kind == FollowUpLibraryEvent.Kind.Retracted }
        // Retractions the report carries for other seeds are ignored here.
        val retractions = report.retractions.filter { it.seedId == of }
        // Kept events come before the new ones, so where ids collide, `ordered` keeps the existing
        // event. Forgetting runs after stamping, so the new entry counts toward the size bound.
        return copy(
            events = ordered(kept + retractions),
            retractionLookups = retractionLookups + (of to at),
        ).forgetRetractionLookups(at)
    }

    /**
     * Drop lookup stamps that lie further ahead of [now] than [FollowUpSchedule.CLOCK_LEAD] or
     * that are already due again. Past [MAX_RETRACTION_LOOKUPS] entries only the newest stamps
     * are kept, ties broken by ascending seed id.
     */
    fun forgetRetractionLookups(now: Instant): FollowUpScreenState {
        val kept = retractionLookups
            .filterValues { it.timeIntervalSince(now) <= FollowUpSchedule.CLOCK_LEAD }
            .filterValues { !FollowUpSchedule.paperIsDue(it, now) }
        // The comparator answers "a before b": newer stamps first, equal stamps by ascending seed
        // id. With 501 entries left, the oldest one is dropped.
        val bounded =
            if (kept.size <= MAX_RETRACTION_LOOKUPS) kept
            else kept.entries.toList().sortedByOrder { a, b ->
                if (a.value != b.value) a.value > b.value else a.key < b.key
            }.take(MAX_RETRACTION_LOOKUPS).associate { it.key to it.value }
        return copy(retractionLookups = bounded)
    }

    /**
     * Take the reader's changes from [from]: the dismiss set (union — dismissing only ever
     * accumulates) and the seen-batch stamp if [from]'s is newer than ours (a null is older
     * than anything).
     */
    fun takeReadersChanges(from: FollowUpScreenState): FollowUpScreenState =
        copy(
            dismissed = dismissed + from.dismissed,
            seenBatchAt = from.seenBatchAt?.takeIf { it > (seenBatchAt ?: Instant.MIN) } ?: seenBatchAt,
        )

    /**
     * Fold a pass's report into the batch. A network-off or deferred pass leaves the state as
     * it is; a completed pass replaces the events of the kinds it asked for; a stopped pass
     * merges its events in, replacing earlier events with the same id. Pure.
     */
    fun absorb(report: FollowUpReport, options: FollowUpEngine.Options): FollowUpScreenState =
        when (report.outcome) {
            FollowUpReport.Outcome.NetworkOff, is FollowUpReport.Outcome.Deferred -> this
            // Events of kinds the pass did not ask for are kept and listed first, so on an id
            // collision with the report they win.
            FollowUpReport.Outcome.Completed -> copy(
                events = ordered(events.filterNot { asked(it.kind, options) } + report.retractions + report.publishedVersions),
            )
            is FollowUpReport.Outcome.Stopped ->
                copy(
                    events = ordered(
                        LinkedHashMap<String, FollowUpLibraryEvent>().apply {
                            // Existing events go in first-wins; report events then overwrite by
                            // id. Within the report, a published version overwrites a retraction
                            // with the same id.
                            events.forEach { putIfAbsent(it.id, it) }
                            (report.retractions + report.publishedVersions).forEach { put(it.id, it) }
                        }.values.toList(),
                    ),
                )
        }

    companion object {
        const val CURRENT_VERSION = 1
        /**
         * Name of the file this state is stored in.
         */
        const val FILE_NAME = "followups-screen.json"

        /** Upper bound on the entries kept in [retractionLookups]. */
        const val MAX_RETRACTION_LOOKUPS = 500

        /** Whether [kind] is a kind of event this pass asked for. */
        private fun asked(kind: FollowUpLibraryEvent.Kind, options: FollowUpEngine.Options): Boolean =
            when (kind) {
                // Exhaustive over the kinds, so a new kind must be mapped to an option here.
                FollowUpLibraryEvent.Kind.Retracted -> options.contains(FollowUpEngine.Options.RETRACTIONS)
                is FollowUpLibraryEvent.Kind.PublishedVersion ->
                    options.contains(FollowUpEngine.Options.PUBLISHED_VERSIONS)
            }

        /** Drops events with a repeated id and sorts the rest by id, so the ordering lives in one place. */
        private fun ordered(events: List<FollowUpLibraryEvent>): List<FollowUpLibraryEvent> =
            events.distinctBy { it.id }.sortedBy { it.id }
    }
}
