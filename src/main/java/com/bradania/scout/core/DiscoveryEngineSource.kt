package com.bradania.scout.core

import com.bradania.discovery.FollowUp
import com.bradania.discovery.FollowUpEngine
import com.bradania.discovery.FollowUpNetworkPath
import com.bradania.discovery.FollowUpReport
import com.bradania.discovery.FollowUpSeed
import com.bradania.discovery.FollowUpStore
import com.bradania.discovery.HttpURLConnectionOpenAlexTransport
import com.bradania.discovery.OpenAlexTransport
import java.io.File
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * The real discovery engine. Wraps [FollowUpEngine] rather than reimplementing
 * it: the stored batch's `ranked` list, or a fresh run's follow-ups, supply the
 * scored candidates.
 *
 * The engine's due gate ([FollowUpEngine.isDue]) is respected: while a stored
 * batch is still fresh it is returned rather than running the engine again.
 */
class DiscoveryEngineSource private constructor(
    private val engine: FollowUpEngine,
    private val checkInterval: Duration = CHECK_INTERVAL,
) : CandidateSource {

    override suspend fun candidates(seeds: List<Seed>): List<Candidate> {
        // Only a not-due engine with a stored batch skips the run. A missing batch falls through
        // to a fresh run even before the interval has passed.
        if (!engine.isDue(checkInterval)) {
            val batch = engine.latestBatch()
            // The stored batch's ranked list is returned in its stored order.
            if (batch != null) return batch.ranked.map { candidate(it) }
        }
        val followUpSeeds = seeds.map {
            FollowUpSeed(it.ref, it.title, it.firstAuthor, it.doi, it.arxiv, it.annotationCount, 0, it.lastOpenedAt)
        }
        val report = engine.run(followUpSeeds, emptyList(), FollowUpEngine.Options.CITING)
        // Any outcome other than Completed, or a deferred citing pass, throws NotAsked with the
        // outcome's name, so callers never receive a partial list.
        if (report.outcome != FollowUpReport.Outcome.Completed || report.citingDeferred) {
            throw NotAsked(report.outcome.toString())
        }
        // Follow-ups come before the additional candidates. This code keeps that order and does
        // not remove duplicates across the two lists.
        return (report.followUps + report.more).map { candidate(it) }
    }

    companion object {
        /** Default interval after which the engine is due for a fresh run. */
        val CHECK_INTERVAL: Duration = 1.days

        /** Builds a source whose follow-up ledger lives in `followups.json` inside [folder]. */
        fun make(
            folder: File,
            apiKey: () -> String?,
            networkPath: suspend () -> FollowUpNetworkPath,
            transport: OpenAlexTransport = HttpURLConnectionOpenAlexTransport(),
            now: () -> Instant = Instant::now,
        ): DiscoveryEngineSource = DiscoveryEngineSource(
            FollowUpEngine(
                store = FollowUpStore(File(folder, FollowUpStore.FILE_NAME)),
                transport = transport,
                networkAllowed = { true },
                apiKey = apiKey,
                networkPath = networkPath,
                now = now,
            ),
        )

        /** Maps an engine follow-up to a scout candidate. */
        fun candidate(followUp: FollowUp): Candidate {
            // The arXiv id is derived only from the normalized DOI, so a follow-up without a DOI
            // gets no arXiv id.
            val doi = PaperIdentity.doi(followUp.doi)
            return Candidate(
                id = followUp.id,
                doi = doi,
                arxiv = doi?.let { PaperIdentity.arxivIdInDoi(it) },
                title = followUp.title,
                authors = listOfNotNull(followUp.firstAuthor),
                year = followUp.publicationDate?.take(4)?.toIntOrNull(),
                venue = followUp.venue,
                abstract = followUp.abstract,
                publicationDate = followUp.publicationDate,
                score = followUp.score,
                cites = followUp.cites.map { CitedSeed(it.seedId, it.weight) },
            )
        }
    }

    /** Thrown when the engine's run did not complete or deferred its citing
     *  pass; the message is the run's outcome. */
    class NotAsked(reason: String) : Exception(reason)
}
