package com.bradania.discovery

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The follow-ups coordinator: resolves the library's DOIs through OpenAlex,
 * reports retractions and published versions of library works, and scans and
 * ranks the works citing the library. One run at a time holds [turn].
 *
 * A fetch failure stops the run; what was collected so far is kept, and the
 * state (including any deferral the failure asks for) is persisted.
 */
class FollowUpEngine(
    val store: FollowUpStore,
    val settings: Settings = Settings(),
    private val transport: OpenAlexTransport = HttpURLConnectionOpenAlexTransport(),
    private val networkAllowed: () -> Boolean,
    private val apiKey: () -> String?,
    private val networkPath: suspend () -> FollowUpNetworkPath?,
    private val sleep: suspend (Duration) -> Unit = { delay(it) },
    private val now: () -> Instant = { Instant.now() },
) {
    data class Settings(
        /** Follow-ups a batch shows. */
        val cap: Int = 7,

        /** How many ranked candidates are read in detail. */
        val shortlist: Int = 30,

        /** How far before the last check the citation scan reaches. */
        val windowDays: Double = 60.0,

        /** Extra days before the scan window for which seen works are kept. */
        val seenMarginDays: Double = 30.0,

        /** Resolved DOIs and their work id are reused for this long. */
        val resolvedDays: Double = 90.0,

        /** Unresolved DOIs wait this long before they are asked again. */
        val unresolvedDays: Double = 30.0,

        /** The most cited papers whose citing works are scanned, heaviest first. */
        val maxSeeds: Int = 1_000,

        /** Work types that are never surfaced. */
        val excludedTypes: Set<String> = setOf(
            "erratum", "paratext", "retraction", "supplementary-materials", "peer-review",
        ),

        val weights: FollowUpWeights = FollowUpWeights.STANDARD,

        val client: OpenAlexClient.Settings = OpenAlexClient.Settings(),
    )

    private val turn = Mutex()

    suspend fun latestBatch(): FollowUpBatch? = load().latest

    suspend fun isDue(every: Duration = FollowUpSchedule.INTERVAL): Boolean {
        val last = load().lastCheckAt ?: return true
        // A store with no last check is always due.
        return now().timeIntervalSince(last) >= every
    }

    /** A full check: published versions and retractions for the library, then
     *  (when [options] contains CITING) the citation scan. */
    suspend fun run(
        seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        options: Options = Options.ALL,
        proximity: FollowUpProximity = NoFollowUpProximity,
    ): FollowUpReport = turn.withLock { check(seeds, themes, options, proximity) }

    /** One seed's retraction status; no citation scan or ranking runs. */
    suspend fun retraction(of: FollowUpSeed): FollowUpReport = turn.withLock {
        lookUpRetraction(of)
    }

    // ─── One check ──────────────────────────────────────────────────────────

    /** What a run may do. */
    data class Options(val rawValue: Int) {
        /**
         * True only when every bit of other is set. ALL contains CITING, and NONE is contained in
         * any value.
         */
        fun contains(other: Options): Boolean = (rawValue and other.rawValue) == other.rawValue

        operator fun plus(other: Options): Options = Options(rawValue or other.rawValue)

        /**
         * True when the two share no bit. NONE is disjoint from everything, itself included.
         */
        infix fun isDisjoint(with: Options): Boolean = (rawValue and with.rawValue) == 0

        val isEmpty: Boolean get() = rawValue == 0

        companion object {
            /** The citation scan. */
            val CITING = Options(1 shl 0)

            /** Has a library work acquired a publisher version? */
            val PUBLISHED_VERSIONS = Options(1 shl 1)

            /** Has a library work been retracted? */
            val RETRACTIONS = Options(1 shl 2)

            /**
             * With the three bits this is 7.
             */
            val ALL: Options = CITING + PUBLISHED_VERSIONS + RETRACTIONS
            val NONE: Options = Options(0)
        }
    }

    private suspend fun check(
        seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        options: Options,
        proximity: FollowUpProximity,
    ): FollowUpReport {
        val instant = now()
        // A switched-off check never touches the network path or the client.
        if (!networkAllowed()) return FollowUpReport(FollowUpReport.Outcome.NetworkOff)

        val state = WorkingState(load())
        // An outstanding deferral ends the check before any client is made.
        deferral(state.notBefore, instant)?.let { return it }

        val client = makeClient()
        val library = Library(seeds, themes, settings.weights, instant)
        val draft = ReportDraft()
        try {
            scan(library, options, proximity, client, state, draft, instant)
            // Reached only when scan returns without throwing; a failed pass keeps or replaces the
            // stored deferral through stopped(...).
            state.notBefore = null  // a clean pass clears the restored deferral
        } catch (e: CancellationException) {
            // Persist before propagating; NonCancellable lets the save run in
            // the cancelled coroutine.
            withContext(NonCancellable) { save(state.frozen()) }
            throw e
        } catch (e: Exception) {
            // Partial results stand; stopped(...) may store a deferral.
            draft.outcome = stopped(e, state, instant)
        }
        // Counted after the try, so calls and cost include a run that stopped partway.
        draft.count(client)
        // Persist on every exit that does not rethrow.
        save(state.frozen())
        DiscoveryLog.record(
            "followups",
            "check: ${draft.calls} calls, ${draft.newCandidateCount} new, ${draft.followUps.size} shown," +
                " ${draft.retractions.size} retracted, ${draft.publishedVersions.size} published" +
                (if (draft.citingDeferred) ", scan waits for an unmetered network" else "") +
                (if (draft.keylessFallback) ", key dropped" else ""),
        )
        return draft.frozen()
    }

    private suspend fun scan(
        library: Library,
        options: Options,
        proximity: FollowUpProximity,
        client: OpenAlexClient,
        state: WorkingState,
        report: ReportDraft,
        now: Instant,
    ) {
        // True when either PUBLISHED_VERSIONS or RETRACTIONS is set; only then are the resolved
        // works read again for their current status.
        val readStatus = !(options isDisjoint (Options.PUBLISHED_VERSIONS + Options.RETRACTIONS))
        val works = libraryWorks(library, readStatus, state, client, now)
        val events = events(library, works, options, state.announced)
        report.retractions = events.filter { it.kind == FollowUpLibraryEvent.Kind.Retracted }
        report.publishedVersions = events.filter { it.kind != FollowUpLibraryEvent.Kind.Retracted }

        if (!options.contains(Options.CITING)) return
        // The scan waits when the network path does not allow it.
        if (networkPath()?.allowsScan != true) {
            report.citingDeferred = true
            return
        }
        val found = citing(library, works, proximity, state, client, now)
        report.followUps = found.batch.shown
        report.more = found.batch.more
        report.newCandidateCount = found.newCount
    }

    // The key is read on every client creation, so a changed key takes effect on the next run.
    private fun makeClient(): OpenAlexClient = OpenAlexClient(
        settings.client.copy(apiKey()),
        transport,
        networkAllowed,
        sleep,
        now,
    )

    private suspend fun load(): FollowUpState = withContext(Dispatchers.IO) { store.load() }

    /** Writes the state; a failed write is logged, not raised. */
    private suspend fun save(state: FollowUpState) {
        try {
            withContext(Dispatchers.IO) { store.save(state) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged.
            DiscoveryLog.recordFailure("followups", "save", e.javaClass.simpleName)
        }
    }

    /** The outcome for a failed run; budget and rate limits store a deferral. */
    private fun stopped(error: Exception, state: WorkingState, now: Instant): FollowUpReport.Outcome = when {
        error == OpenAlexError.NetworkLookupOff -> FollowUpReport.Outcome.NetworkOff
        error is OpenAlexError.BudgetExhausted -> {
            // The server's reset time is preferred. Without one, the run waits BUDGET_PAUSE, so a
            // drained budget at noon defers until 18:00.
            state.notBefore = error.resetAt ?: now.addingTimeInterval(BUDGET_PAUSE)
            FollowUpReport.Outcome.Stopped(FollowUpReport.Stop.Budget(error.resetAt))
        }
        error is OpenAlexError.RateLimited -> {
            // The server's retry time is preferred; otherwise the run waits RATE_LIMIT_PAUSE.
            state.notBefore = error.retryAt ?: now.addingTimeInterval(RATE_LIMIT_PAUSE)
            FollowUpReport.Outcome.Stopped(FollowUpReport.Stop.RateLimited(error.retryAt))
        }
        error == OpenAlexError.CallLimit -> FollowUpReport.Outcome.Stopped(FollowUpReport.Stop.CallLimit)
        else -> FollowUpReport.Outcome.Stopped(FollowUpReport.Stop.Failed)
    }

    private class ReportDraft {
        var calls = 0
        var citingDeferred = false
        var costUSD = 0.0
        var keylessFallback = false
        var newCandidateCount = 0
        var outcome: FollowUpReport.Outcome = FollowUpReport.Outcome.Completed
        var followUps: List<FollowUp> = emptyList()
        var more: List<FollowUp> = emptyList()
        var publishedVersions: List<FollowUpLibraryEvent> = emptyList()
        var retractions: List<FollowUpLibraryEvent> = emptyList()

        fun count(client: OpenAlexClient) {
            calls = client.calls
            costUSD = client.costUSD
            keylessFallback = client.droppedKey
        }

        fun frozen(): FollowUpReport = FollowUpReport(
            outcome, followUps, more, citingDeferred, keylessFallback,
            newCandidateCount, publishedVersions, retractions, calls, costUSD,
        )
    }

    // ─── The library's side: versions and retractions ───────────────────────

    /** Looks up one seed's retraction status; the state is saved only when it
     *  changed. */
    private suspend fun lookUpRetraction(of: FollowUpSeed): FollowUpReport {
        val instant = now()
        if (!networkAllowed()) return FollowUpReport(FollowUpReport.Outcome.NetworkOff)
        // A seed with no filterable lookup completes with no events, before any state is loaded or
        // any client is made.
        val lookup = of.lookupDOI?.takeIf { OpenAlexClient.isFilterable(it) }
            ?: return FollowUpReport(FollowUpReport.Outcome.Completed)

        val before = load()
        deferral(before.notBefore, instant)?.let { return it }
        val state = WorkingState(before)
        val client = makeClient()
        val draft = ReportDraft()
        try {
            draft.retractions = retractionEvents(of, lookup, client, state.announced, instant)
            state.notBefore = null
        } catch (e: CancellationException) {
            // Even on cancellation the state is written only if it differs from what was loaded.
            // WorkingState copies its collections, so this comparison is by value.
            if (state.frozen() != before) {
                withContext(NonCancellable) { save(state.frozen()) }
            }
            throw e
        } catch (e: Exception) {
            draft.outcome = stopped(e, state, instant)
        }
        draft.count(client)
        val after = state.frozen()
        // An unchanged state is not written back.
        if (after != before) save(after)
        return draft.frozen()
    }

    private suspend fun retractionEvents(
        of: FollowUpSeed,
        lookup: String,
        client: OpenAlexClient,
        announced: MutableSet<String>,
        now: Instant,
    ): List<FollowUpLibraryEvent> {
        val cards = client.worksByDOI(listOf(lookup), RETRACTION_SELECT)
        // If no DOI matches, the first returned card stands in for the lookup.
        val work = match(listOf(lookup), cards)[lookup] ?: cards.firstOrNull() ?: return emptyList()
        // Key the work by the selected lookup so events(...) finds it.
        val library = Library(listOf(of), emptyList(), settings.weights, now)
        val works = LibraryWorks().also {
            it.resolved[lookup] = work.id
            it.records[work.id] = work
        }
        return events(library, works, Options.RETRACTIONS, announced)
    }

    private class LibraryWorks {
        // Lookup to work id, work id to record, work id to cited-by count.
        val resolved = LinkedHashMap<String, String>()
        val records = LinkedHashMap<String, OpenAlexWork>()
        val citedBy = LinkedHashMap<String, Int>()
    }

    /** Resolve the library. Cached resolutions are reused; when [readStatus] is set
     *  the resolved works are read again by id for their current status. */
    private suspend fun libraryWorks(
        library: Library,
        readStatus: Boolean,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ): LibraryWorks {
        val (works, due) = keptResolutions(library, state, now)
        // Cached resolutions for lookups no longer in the library are pruned. This runs after
        // keptResolutions has read the cache, so it leaves this run's reuse untouched.
        state.resolutions.keys.retainAll { library.lookups.containsKey(it) }
        // A re-read happens only when status is wanted and something was reused from the cache.
        // Lookups whose work id no longer answers are added to due and resolved again in this same
        // run.
        val lookups = if (!readStatus || works.resolved.isEmpty()) due
        else due + readAgain(works, state, client)
        resolve(lookups, works, state, client, now)
        // The status time moves even when nothing resolved.
        if (readStatus) state.lastStatusAt = now
        return works
    }

    /** Cached answers still inside their age window; every other lookup is
     *  returned as due. */
    private fun keptResolutions(
        library: Library, state: WorkingState, now: Instant,
    ): Pair<LibraryWorks, List<String>> {
        val works = LibraryWorks()
        val due = mutableListOf<String>()
        // Lookups are sorted so the requests go out in a repeatable order.
        for (lookup in library.lookups.keys.sorted()) {
            val resolution = state.resolutions[lookup]
            if (resolution != null) {
                // This is the age in days. With the defaults, a resolution 89 days old is reused
                // and one 90 days old is due again.
                val age = now.secondsSince(resolution.at) / SECONDS_PER_DAY
                val id = resolution.workId
                if (id != null && age < settings.resolvedDays) {
                    works.resolved[lookup] = id
                    resolution.citedByCount?.let { works.citedBy[id] = it }
                    continue
                }
                // A recent miss is neither reused nor asked again; it stays unresolved until
                // unresolvedDays pass.
                if (id == null && age < settings.unresolvedDays) continue
            }
            due.add(lookup)
        }
        return Pair(works, due)
    }

    /** Cached lookups that did resolve, read again by their OpenAlex ids, with
     *  the fresh cited-by counts written back. Lookups whose work no longer
     *  answers are dropped and returned to be resolved again. */
    private suspend fun readAgain(
        works: LibraryWorks, state: WorkingState, client: OpenAlexClient,
    ): List<String> {
        val resolved = works.resolved
        // Several lookups can share one work id, so ids are deduplicated. They are also sorted for
        // a stable request order.
        val ids = resolved.values.toSet().sorted()
        val fresh = client.worksById(ids, LIBRARY_SELECT)
        for (work in fresh) works.records[work.id] = work
        val remove = mutableListOf<String>()
        // Iterate over a copy, because entries are removed from resolved inside the loop.
        for ((doi, id) in resolved.entries.toList()) {
            val work = works.records[id]
            if (work == null) {
                // A work id that no longer answers loses its cached resolution.
                resolved.remove(doi)
                remove.add(doi)
                continue
            }
            // Without a fresh count, the count reused from the cache stays in citedBy.
            val count = work.citedByCount ?: continue
            works.citedBy[id] = count
            state.resolutions[doi]?.let {
                state.resolutions[doi] = it.copy(citedByCount = count)
            }
        }
        return remove
    }

    private suspend fun resolve(
        lookups: List<String>,
        works: LibraryWorks,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ) {
        // Lookups that are not filterable are never asked and no miss is stored for them, so they
        // come back as due on every run.
        val filterable = lookups.filter { OpenAlexClient.isFilterable(it) }
        // Each request carries at most orLimit DOIs.
        for (chunk in OpenAlexClient.chunked(filterable, settings.client.orLimit)) {
            val cards = client.worksByDOI(chunk, LIBRARY_SELECT)
            val matched = match(chunk, cards)
            for (lookup in chunk) {
                val card = matched[lookup]
                if (card == null) {
                    // Remember the miss so the lookup waits unresolvedDays.
                    state.resolutions[lookup] = FollowUpState.Resolution(null, now)
                    continue
                }
                works.resolved[lookup] = card.id
                works.records[card.id] = card
                card.citedByCount?.let { works.citedBy[card.id] = it }
                state.resolutions[lookup] =
                    FollowUpState.Resolution(card.id, now, card.citedByCount)
            }
        }
    }

    // ─── The citation scan ──────────────────────────────────────────────────

    private class Found(val batch: FollowUpBatch, val newCount: Int)

    /** Walk the citing works, reduce to the shortlist, read in detail, rank. */
    private suspend fun citing(
        library: Library,
        works: LibraryWorks,
        proximity: FollowUpProximity,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ): Found {
        val papers = library.papers(works.resolved, works.citedBy, settings.weights)
        // The scan reads from windowDays before the last check.
        val fromDay = OpenAlexClient.day(windowStart(state.lastCheckAt ?: now))

        val citing = citingWorks(heaviest(papers), fromDay, client)
        val known = works.resolved.values.toSet()
        /**
         * This is a snapshot taken before remember(...) adds this run's works.
         */
        val seen = state.seen.toMap()
        val fresh = citing.filter { isNew(it, known, library.dois, seen) }
        /**
         * The cheap ranking decides which works reach the detail read.
         */
        val cheap = rank(fresh, papers, settings.weights)

        // The max clamps a negative shortlist to an empty one.
        val detailed = readInDetail(cheap.take(max(0, settings.shortlist)), proximity, client)
        val deduped =
            dedupeVersions(detailed.filterNot { library.holds(it.work) }, settings.weights)
        val themesByWork = nearestThemes(deduped, proximity)
        val shown = deduped.map { followUp(it, themesByWork[it.work.id], settings.weights) }
            .sortedByOrder(FollowUpRanking::precedes)
        val batch = FollowUpBatch(now, shown, settings.cap)
        /**
         * Every fresh work is marked seen, not only the shown ones, so a work that was ranked but
         * not shown is not offered again.
         */
        remember(fresh, batch, state, now)
        /**
         * newCount counts the fresh works that cite at least one library paper, before
         * shortlisting.
         */
        return Found(batch, cheap.size)
    }

    /** Work ids of the heaviest cited papers, ties by id; at most maxSeeds, a
     *  negative limit giving none. */
    private fun heaviest(papers: Map<String, FollowUpCitedPaper>): List<String> =
        papers.entries.toList()
            .sortedByOrder { a, b -> if (a.value.weight == b.value.weight) a.key < b.key else a.value.weight > b.value.weight }
            .take(max(0, settings.maxSeeds))
            .map { it.key }

    private suspend fun citingWorks(
        ids: List<String>, fromDay: String, client: OpenAlexClient,
    ): List<OpenAlexWork> {
        val works = ArrayList<OpenAlexWork>()
        val seen = HashSet<String>()
        for (chunk in OpenAlexClient.chunked(ids, settings.client.orLimit)) {
            val fetch = client.citing(chunk, fromDay, CITING_SELECT)
            // A truncated citing list is only logged; the works received are still used.
            if (fetch.truncated) DiscoveryLog.record(
                "followups",
                "citing list cut at ${fetch.works.size} works",
            )
            // One work can cite papers from several chunks, so it is kept once, at its first
            // appearance.
            for (work in fetch.works) if (seen.add(work.id)) works.add(work)
        }
        return works
    }

    private fun isNew(
        work: OpenAlexWork,
        libraryIDs: Set<String>,
        libraryDOIs: Set<String>,
        seen: Map<String, String>,
    ): Boolean =
        !libraryIDs.contains(work.id) &&
            (work.doi?.let { !libraryDOIs.contains(it) } ?: true) &&
            !seen.containsKey(work.id) &&
            !work.isRetracted &&
            (work.type?.let { !settings.excludedTypes.contains(it) } ?: true)

    /** Reads the shortlist by id; candidates without detail keep their cheap
     *  metadata. */
    private suspend fun readInDetail(
        shortlist: List<Candidate>, proximity: FollowUpProximity, client: OpenAlexClient,
    ): List<Candidate> {
        if (shortlist.isEmpty()) return shortlist
        // Abstracts are requested only when proximity will use them.
        val select = if (proximity.wantsAbstracts) DETAIL_SELECT + ABSTRACT_FIELD else DETAIL_SELECT
        val details = client.worksById(shortlist.map { it.work.id }, select)
        val byId = LinkedHashMap<String, OpenAlexWork>()
        // On a duplicate id, the first record returned wins.
        for (work in details) byId.putIfAbsent(work.id, work)
        return shortlist.map { candidate ->
            byId[candidate.work.id]?.let { candidate.copy(merged(candidate.work, it)) } ?: candidate
        }
    }

    /** Nearest themes for the shortlist by title and abstract, when the
     *  proximity wants abstracts. */
    private suspend fun nearestThemes(
        shortlist: List<Candidate>, proximity: FollowUpProximity,
    ): Map<String, FollowUpThemeMatch> {
        // Without abstracts no themes are matched, and every follow-up gets a null match.
        if (!proximity.wantsAbstracts || shortlist.isEmpty()) return emptyMap()
        val abstracts = shortlist.map {
            FollowUpAbstract(
                it.work.id,
                listOfNotNull(it.work.title, it.work.abstract).joinToString("\n"),
            )
        }
        return proximity.nearestThemes(abstracts)
    }

    /** Records the fresh works as seen, stores the batch, and forgets seen
     *  works older than the window plus its margin. */
    private fun remember(fresh: List<OpenAlexWork>, batch: FollowUpBatch, state: WorkingState, now: Instant) {
        val today = OpenAlexClient.day(now)
        // A work with no publication date is dated today, so it is forgotten only after the full
        // margin.
        for (work in fresh) state.seen[work.id] = work.publicationDate ?: today
        state.lastCheckAt = now
        state.latest = batch
        // Seen works are kept windowDays plus seenMarginDays back. With the defaults and a check
        // on day 200, the next scan reaches back to day 140 and seen works are kept from day 110.
        val cutoff = windowStart(now).addingTimeInterval(-days(settings.seenMarginDays))
        state.forgetSeen(OpenAlexClient.day(cutoff))
    }

    private fun windowStart(lastCheck: Instant): Instant =
        lastCheck.addingTimeInterval(-days(settings.windowDays))

    private data class Candidate(
        val work: OpenAlexWork,
        val cites: List<FollowUpCitedPaper>,
        val citationScore: Double,
    ) {
        val key: FollowUpRanking.Key
            get() = FollowUpRanking.Key(citationScore, work.publicationDate, work.createdDate, work.id)
    }

    private class Library(
        val seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        weights: FollowUpWeights,
        now: Instant,
    ) {
        val dois: Set<String> = seeds.flatMapTo(LinkedHashSet()) { it.knownDOIs }

        val arxivIDs: Set<String> = dois.mapNotNullTo(LinkedHashSet()) { FollowUpIdentity.arxivID(it) }

        val versionKeys: Set<String> =
            seeds.mapNotNullTo(LinkedHashSet()) { FollowUpIdentity.versionKey(it.title, it.firstAuthor) }

        /** Seeds by the DOI they are looked up by. */
        val lookups: Map<String, List<FollowUpSeed>> =
            LinkedHashMap<String, MutableList<FollowUpSeed>>().also { map ->
                for (seed in seeds) {
                    val lookup = seed.lookupDOI ?: continue
                    map.getOrPut(lookup) { ArrayList() }.add(seed)
                }
            }

        /** Theme titles by seed id. */
        val themes: Map<String, List<String>> = LinkedHashMap<String, List<String>>().also { map ->
            for (seed in seeds) {
                map[seed.id] = themes.filter { it.documentIds.contains(seed.id) }.map { it.title }
            }
        }

        /** Seed weights by seed id; the heavier one wins for a repeated id. */
        val weights: Map<String, Double> = LinkedHashMap<String, Double>().also { map ->
            for (seed in seeds) {
                // This reads this.themes, so the themes property must stay declared above weights;
                // Kotlin initialises properties in declaration order, and reordering them would
                // leave themes null here.
                val weight = weights.weight(seed, this.themes[seed.id] ?: emptyList(), now)
                // For a repeated seed id, the heavier weight is kept whatever the order of the
                // seeds.
                map[seed.id] = max(map[seed.id] ?: weight, weight)
            }
        }

        /** The cited papers by work id, each carried by its heaviest seed. */
        fun papers(
            resolved: Map<String, String>,
            citedBy: Map<String, Int>,
            damping: FollowUpWeights,
        ): Map<String, FollowUpCitedPaper> {
            val papers = LinkedHashMap<String, FollowUpCitedPaper>()
            for ((lookup, id) in resolved) {
                val count = citedBy[id]
                // The paper's cited-by count damps every seed weight that rides on it.
                val classic = damping.classicFactor(count)
                for (seed in lookups[lookup] ?: emptyList()) {
                    val paper = FollowUpCitedPaper(
                        seed.id, seed.title, seed.annotationCount, seed.inkPageCount,
                        themes[seed.id] ?: emptyList(), seed.lastOpenedAt, count,
                        (weights[seed.id] ?: 0.0) * classic,
                    )
                    val held = papers[id]
                    // The paper already held is kept when it is heavier, so each paper ends up
                    // carried by its heaviest seed.
                    if (held != null && FollowUpCitedPaper.heavierFirst(held, paper)) continue
                    papers[id] = paper
                }
            }
            return papers
        }

        fun holds(work: OpenAlexWork): Boolean {
            // A work is held when any of its DOIs, any of its arXiv ids, or its title-and-author
            // version key matches the library.
            if (work.allDOIs.any { dois.contains(it) }) return true
            if (work.arxivIDs.any { arxivIDs.contains(it) }) return true
            val key = FollowUpIdentity.versionKey(work.title, work.firstAuthor) ?: return false
            return versionKeys.contains(key)
        }
    }

    private class WorkingState(from: FollowUpState) {
        val version = from.version
        var lastCheckAt: Instant? = from.lastCheckAt
        var lastStatusAt: Instant? = from.lastStatusAt
        var notBefore: Instant? = from.notBefore
        /**
         * These are copies, so changes to the working state leave the loaded state as it was.
         */
        val resolutions = LinkedHashMap(from.resolutions)
        val seen = LinkedHashMap(from.seen)
        val announced = LinkedHashSet(from.announced)
        var latest: FollowUpBatch? = from.latest

        /** Drops seen works dated before [before]. */
        fun forgetSeen(before: String) {
            // The dates are compared as text, so the day strings must sort in date order. Removing
            // through values drops the whole entry.
            seen.values.removeAll { it < before }
        }

        fun frozen(): FollowUpState = FollowUpState(
            version, lastCheckAt, lastStatusAt, notBefore,
            LinkedHashMap(resolutions), LinkedHashMap(seen), LinkedHashSet(announced), latest,
        )
    }

    // ─── Identity ───────────────────────────────────────────────────────────

    companion object {
        const val ABSTRACT_FIELD = "abstract_inverted_index"

        internal val LIBRARY_SELECT = listOf(
            "id", "doi", "title", "publication_date", "type", "is_retracted",
            "cited_by_count", "primary_location", "locations",
        )

        /** The cheap fetch for citing works. */
        internal val CITING_SELECT = listOf(
            "id", "doi", "title", "publication_date", "created_date", "type",
            "is_retracted", "referenced_works",
        )

        internal val DETAIL_SELECT = listOf(
            "id", "doi", "title", "publication_date", "authorships",
            "primary_location", "locations",
        )

        internal val RETRACTION_SELECT = listOf("id", "doi", "is_retracted")

        /** After a drained budget with no reset date. */
        private val BUDGET_PAUSE: Duration = 6.hours

        /** After a rate limit with no retry date. */
        private val RATE_LIMIT_PAUSE: Duration = 1.hours

        /** A notBefore further out than this is not honoured as a deferral. */
        internal val LONGEST_DEFERRAL: Duration = 48.hours

        private fun deferral(notBefore: Instant?, now: Instant): FollowUpReport? {
            // A notBefore that has already passed, or that lies more than LONGEST_DEFERRAL ahead,
            // gives no deferral, and the check goes ahead.
            if (notBefore != null && now < notBefore &&
                notBefore.timeIntervalSince(now) <= LONGEST_DEFERRAL
            ) {
                return FollowUpReport(FollowUpReport.Outcome.Deferred(notBefore))
            }
            return null
        }

        /** Works by the lookup they answer: the primary DOI first, then any
         *  other DOI, then arXiv DOIs. */
        internal fun match(lookups: List<String>, works: List<OpenAlexWork>): Map<String, OpenAlexWork> {
            // There are three passes so that a work's primary DOI wins over another work's
            // secondary or arXiv DOI. putIfAbsent keeps the first claimant, and the sorting makes
            // ties repeatable.
            val byDOI = HashMap<String, OpenAlexWork>()
            for (work in works) {
                val doi = work.doi ?: continue
                byDOI.putIfAbsent(doi, work)
            }
            for (work in works) {
                for (doi in work.allDOIs.sorted()) byDOI.putIfAbsent(doi, work)
            }
            for (work in works) {
                for (arxiv in work.arxivIDs.sorted()) {
                    val doi = FollowUpIdentity.arxivDOI(arxiv) ?: continue
                    byDOI.putIfAbsent(doi, work)
                }
            }
            val matched = LinkedHashMap<String, OpenAlexWork>()
            for (lookup in lookups) {
                val work = byDOI[lookup] ?: continue
                matched[lookup] = work
            }
            return matched
        }

        private fun events(
            library: Library,
            works: LibraryWorks,
            options: Options,
            announced: MutableSet<String>,
        ): List<FollowUpLibraryEvent> {
            val events = ArrayList<FollowUpLibraryEvent>()
            // Seeds are sorted by id so events come out in a stable order.
            for (seed in library.seeds.sortedBy { it.id }) {
                val lookup = seed.lookupDOI ?: continue
                val id = works.resolved[lookup] ?: continue
                val work = works.records[id] ?: continue
                val kinds = ArrayList<FollowUpLibraryEvent.Kind>()
                if (options.contains(Options.RETRACTIONS) && work.isRetracted) {
                    kinds.add(FollowUpLibraryEvent.Kind.Retracted)
                }
                if (options.contains(Options.PUBLISHED_VERSIONS)) {
                    publishedVersion(work, seed, library.dois)?.let { kinds.add(it) }
                }
                for (kind in kinds) {
                    // This event is built only for its id; the event that is kept carries the real
                    // newness flag.
                    val event = FollowUpLibraryEvent(seed.id, work.id, kind, false)
                    // New only the first time its id is announced.
                    events.add(FollowUpLibraryEvent(seed.id, work.id, kind, announced.add(event.id)))
                }
            }
            return events
        }

        /** A published venue version of a preprint seed that the library does
         *  not hold yet. */
        internal fun publishedVersion(
            of: OpenAlexWork,
            seed: FollowUpSeed,
            libraryDOIs: Set<String>,
        ): FollowUpLibraryEvent.Kind? {
            val knownDOIs = seed.knownDOIs
            val places = of.places
            // The venue place taken is the first one that is published, not one of the seed's own
            // DOIs and not a preprint DOI.
            val venue = places.firstOrNull {
                val doi = it.doi
                doi != null && it.isPublishedVersion && it.isVenue && !knownDOIs.contains(doi) &&
                    !FollowUpIdentity.isPreprintDOI(doi)
            } ?: return null
            val doi = venue.doi ?: return null
            // This is reported only for a preprint seed and only when the library does not already
            // hold the venue DOI.
            if (!libraryDOIs.contains(doi) && isPreprint(seed, places)) {
                return FollowUpLibraryEvent.Kind.PublishedVersion(doi, venue.sourceName, of.publicationDate)
            }
            return null
        }

        private fun isPreprint(seed: FollowUpSeed, places: List<OpenAlexWork.Location>): Boolean {
            // A seed without a usable DOI counts as a preprint only when it has an arXiv id.
            val doi = FollowUpIdentity.doi(seed.doi) ?: return seed.arxiv != null
            if (FollowUpIdentity.isPreprintDOI(doi)) return true
            val place = places.firstOrNull { it.doi == doi } ?: return false
            // A place counts as a preprint when it is a repository, or when it states a version
            // that is not the published one.
            return place.sourceType == "repository" || (place.version != null && !place.isPublishedVersion)
        }

        private fun rank(
            works: List<OpenAlexWork>,
            papers: Map<String, FollowUpCitedPaper>,
            weights: FollowUpWeights,
        ): List<Candidate> {
            val candidates = ArrayList<Candidate>()
            for (work in works) {
                // toSet counts a paper referenced twice only once. Papers outside the library are
                // dropped.
                val cites = work.referencedWorks.toSet().mapNotNull { papers[it] }
                    .sortedByOrder { a, b -> FollowUpCitedPaper.heavierFirst(a, b) }
                // A work that cites no library paper is not a candidate.
                if (cites.isEmpty()) continue
                candidates.add(Candidate(work, cites, weights.citationScore(cites)))
            }
            return candidates.sortedByOrder { a, b -> FollowUpRanking.precedes(a.key, b.key) }
        }

        /** The cheap record with the detail read's fields laid over it. */
        private fun merged(first: OpenAlexWork, detail: OpenAlexWork): OpenAlexWork = first.copy(
            doi = detail.doi ?: first.doi,
            title = detail.title ?: first.title,
            publicationDate = detail.publicationDate ?: first.publicationDate,
            firstAuthor = detail.firstAuthor,
            primaryLocation = detail.primaryLocation,
            locations = detail.locations,
            abstract = detail.abstract,
        )

        /** Folds versions of one work together, preferring the venue version
         *  and adding the cites of seeds not yet counted. */
        private fun dedupeVersions(candidates: List<Candidate>, weights: FollowUpWeights): List<Candidate> {
            val kept = ArrayList<Candidate>()
            for (candidate in candidates) {
                // Two works are versions when they share a DOI or have the same title-and-author
                // version key.
                val index = kept.indexOfFirst { isVersion(it.work, candidate.work) }
                if (index < 0) {
                    kept.add(candidate)
                    continue
                }
                var merged = kept[index]
                // The venue version takes the slot, while the cites gathered so far stay with it.
                if (candidate.work.isPublishedInVenue && !merged.work.isPublishedInVenue) {
                    merged = merged.copy(candidate.work)
                }
                val seedIds = merged.cites.mapTo(HashSet()) { it.seedId }
                // seedIds.add admits only cites from seeds not already counted, so a seed is never
                // counted twice in the score.
                val cites = (merged.cites + candidate.cites.filter { seedIds.add(it.seedId) })
                    .sortedByOrder { a, b -> FollowUpCitedPaper.heavierFirst(a, b) }
                kept[index] = merged.copy(cites = cites, citationScore = weights.citationScore(cites))
            }
            return kept
        }

        private fun isVersion(a: OpenAlexWork, b: OpenAlexWork): Boolean {
            if (a.doi != null && a.doi == b.doi) return true
            val key = FollowUpIdentity.versionKey(a.title, a.firstAuthor) ?: return false
            return key == FollowUpIdentity.versionKey(b.title, b.firstAuthor)
        }

        private fun followUp(candidate: Candidate, match: FollowUpThemeMatch?, weights: FollowUpWeights): FollowUp {
            val work = candidate.work
            // A theme match is kept only when the weights call it near; otherwise it adds nothing
            // to the score.
            val near = match?.takeIf { weights.isNear(it) }
            // The landing page is preferred, with the doi.org link as the fallback.
            val link = work.primaryLocation?.landingPageURL?.let { WebURL.parse(it) }
                ?: work.doi?.let { WebURL.parse("https://doi.org/$it") }
            return FollowUp(
                work.id, work.doi, work.title ?: "", work.firstAuthor,
                work.primaryLocation?.sourceName, work.publicationDate, work.createdDate, work.type,
                work.isOpenAccess, work.openPDFURL, link,
                candidate.citationScore + weights.proximityScore(near),
                candidate.cites, near, work.abstract,
            )
        }
    }
}
