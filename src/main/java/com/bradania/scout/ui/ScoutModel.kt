package com.bradania.scout.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.family.Catalogue
import com.bradania.scout.core.AppLanguage
import com.bradania.scout.core.CandidateSource
import com.bradania.scout.core.CandidateSources
import com.bradania.scout.core.DemoLibrary
import com.bradania.scout.core.DiscoveryEngineSource
import com.bradania.scout.core.DismissalLearning
import com.bradania.scout.core.FixtureCandidateSource
import com.bradania.scout.core.Handoff
import com.bradania.scout.core.LibraryIndex
import com.bradania.scout.core.NoticeScheduler
import com.bradania.scout.core.ScoutRecord
import com.bradania.scout.core.ScoutState
import com.bradania.scout.core.ScoutStore
import com.bradania.scout.core.ScoutTelemetry
import com.bradania.scout.core.SeedBuilder
import com.bradania.scout.core.SurveyAnswer
import com.bradania.scout.core.SurveyRule
import com.bradania.scout.core.Texts
import com.bradania.scout.core.Triage

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scout's shared screen state and the decisions behind it: refreshing, sorting, sample mode,
 * the welcome, the survey and the morning notice.
 */
class ScoutModel(
    val platform: Platform,
    /** When null, candidates come from the live source. */
    source: CandidateSource? = null,
    private val readerCatalogues: suspend () -> List<Catalogue> = { platform.readCatalogues() },
    private val now: () -> Instant = { Instant.now() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val background: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    checkUpdates: Boolean = true,
    /** Dispatcher the state file is written on. */
    private val saving: CoroutineDispatcher = Dispatchers.IO,
    /** Where the model's own launched work runs. */
    private val actions: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    val settings = Settings(platform.prefs)

    var texts by mutableStateOf(Texts.forLanguages(platform.languages))
        private set

    private val isDemo = platform.launch.demo

    /** How far the screen is from showing today's papers. */
    enum class Phase { LOADING, NO_CATALOGUE, NO_IDENTIFIERS, READY }

    var phase by mutableStateOf(Phase.LOADING)
        private set

    var state by mutableStateOf(ScoutState())
        private set

    /** SeedId -> seed title, for the "why this" line. */
    var seedTitles by mutableStateOf(emptyMap<String, String>())
        private set

    /** The paper whose hand-off to the reader failed; shown in its own sheet. */
    var missingHandoff: ScoutRecord? by mutableStateOf(null)

    var showsLater by mutableStateOf(false)
    var showsAbout by mutableStateOf(false)

    var showsWelcome by mutableStateOf(!settings.welcomeSeen && !platform.launch.skipWelcome)
        private set

    var showsSurvey by mutableStateOf(false)
        private set

    /** Whether the bundled sample library is shown instead of the reader's own. */
    var inSampleMode by mutableStateOf(false)
        private set

    /** Whether the user opted into usage sharing. */
    var shareUsage by mutableStateOf(settings.shareUsage)
        private set

    val telemetry = ScoutTelemetry(
        platform.telemetrySink,
        platform.telemetryDeckAppId,
        platform.isRelease,
        platform.isRelease || platform.observabilityDebug,
    ) { settings.analyticsId }

    val updates = AppUpdateModel.of(platform, checkUpdates && !isDemo)

    private val liveSource = source ?: CandidateSources.make(platform.launch.fixture) {
        DiscoveryEngineSource.make(platform.appFolder, updates::openAlexKey, { platform.networkPath() })
    }

    private var store: ScoutStore = liveStore()
    private var library: LibraryIndex = LibraryIndex.EMPTY
    private var refreshing = false // guards against overlapping refreshes

    init {
        // register() runs before configure() loads any state file.
        settings.register(now())
        configure(isDemo || settings.sampleMode)
    }

    /** Launches a model action on the actions scope. */
    fun launch(work: suspend ScoutModel.() -> Unit) = actions.launch { work() }

    private val targetLanguage get() = texts.language.id

    // A new fixture source is built on each access in sample mode.
    private val source: CandidateSource
        get() = if (inSampleMode) FixtureCandidateSource(now = now) else liveSource

    val canEndSample: Boolean get() = inSampleMode && !isDemo

    val showsSampleNote: Boolean get() = isSample && platform.launch.scene == null

    fun start() {
        applySharing()
        telemetry.launched()
    }

    fun isSharingAllowed(): Boolean = ScoutTelemetry.sharingAllowed(
        platform.isRelease || platform.observabilityDebug,
        settings.shareUsage,
        settings.welcomeSeen,
    )

    fun applySharing() {
        val sharing = isSharingAllowed()
        telemetry.apply(sharing)
        // A failing crash reporter must not stop the start-up or the sharing change.
        runCatching { platform.crashReporting?.apply(sharing) }
    }

    fun changeShareUsage(on: Boolean) {
        settings.shareUsage = on
        shareUsage = on
        applySharing()
    }

    /** Reloads the texts when the device languages have changed. */
    fun languagesChanged() {
        val fresh = Texts.forLanguages(platform.languages)
        // When nothing changed, the same Texts stays in place and readers of it are not
        // recomposed.
        if (fresh.language == texts.language && fresh.locale == texts.locale) return
        texts = fresh
    }

    suspend fun startSample() {
        settings.sampleMode = true
        configure(true)
        phase = Phase.LOADING
        telemetry.sampleStarted()
        refresh(force = true)
    }

    suspend fun endSample() {
        leaveSample()
        phase = Phase.LOADING
        refresh(force = true)
    }

    /** Deletes the sample state file and switches back to the live store. */
    private fun leaveSample() {
        // Demo launches stay in sample mode, and this is a no-op outside sample mode.
        if (!canEndSample) return
        // The sample file is removed so a later sample does not resume this one's sorts.
        runCatching { store.stateFile.delete() }
        settings.sampleMode = false
        configure(false)
    }

    private val isOwnLibrary get() = !inSampleMode

    // Today's key order is kept. Keys with no record are dropped.
    val todayRecords: List<ScoutRecord> get() = state.today?.keys.orEmpty().mapNotNull { state.record(it) }
    val laterRecords: List<ScoutRecord> get() = state.laterRecords
    val isTodayDone get() = state.isTodayDone()
    val isSample get() = inSampleMode || liveSource.isSample

    fun why(record: ScoutRecord): String? {
        // Citations whose seed has no known title are skipped, and at most two names are used.
        val names = record.candidate.cites
            .mapNotNull { seedTitles[it.seed] }
            .take(2)
        return when (names.size) {
            0 -> null
            1 -> texts.whyOne(names[0])
            else -> texts.whyTwo(names[0], names[1])
        }
    }

    /** Authors, year and venue, joined into one line. */
    fun byline(record: ScoutRecord): String {
        val candidate = record.candidate
        val parts = ArrayList<String>()
        // For example, three authors, a year and an empty venue give two parts: authorsMany of the
        // first author, then the year.
        when (candidate.authors.size) {
            0 -> Unit
            1 -> parts.add(candidate.authors[0])
            2 -> parts.add(texts.authorsTwo(candidate.authors[0], candidate.authors[1]))
            else -> parts.add(texts.authorsMany(candidate.authors[0]))
        }
        candidate.year?.let { parts.add(it.toString()) }
        candidate.venue?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        return parts.joinToString(" · ")
    }

    fun translatedTitle(record: ScoutRecord): String? =
        state.translations[translationKey(record.id)]

    // The language is part of the key, so after a language change titles are looked up and
    // translated again.
    private fun translationKey(id: String) = "$targetLanguage|$id"

    /** Today's date, formatted in the texts' locale. */
    fun dayLine(): String = platform.formatDay(
        now().atZone(zone()).toLocalDate(),
        texts.locale,
    )

    /** Read, discover when due, pick. A call during a running refresh is queued and runs after it. */
    suspend fun refresh(force: Boolean = false) {
        // A call made while a refresh is running only leaves a request and returns. Force is ORed
        // in, so if any waiting caller asked for a forced pass, the next pass is forced.
        if (refreshing) {
            pendingForce = pendingForce || force
            pendingAsked = true
            return
        }
        refreshing = true
        try {
            var force = force
            do {
                // Cleared before each pass, so requests that arrive during this pass cause exactly
                // one more pass, however many there were.
                pendingForce = false
                pendingAsked = false
                refreshOnce(force)
                force = pendingForce
            } while (pendingAsked)
        } finally {
            // Reset in finally, so a failed or cancelled pass does not block every later refresh.
            refreshing = false
        }
    }

    private var pendingForce = false
    private var pendingAsked = false

    private suspend fun refreshOnce(force: Boolean) {
        val now = this.now()
        val seeds = if (isDemo) // demo mode never reads the reader's catalogues
            emptyList() else try {
                readerCatalogues()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                emptyList()
            }
        // A real catalogue ends the sample.
        if (canEndSample && seeds.isNotEmpty()) leaveSample()
        val effectiveSeeds = if (inSampleMode) listOf(DemoLibrary.catalogue(now)) else seeds
        // Off the main thread.
        val built = withContext(Dispatchers.Default) {
            val records = SeedBuilder.seeds(effectiveSeeds, now = now)
            Triple(records, records.associate { it.ref to it.title }, LibraryIndex(effectiveSeeds))
        }
        library = built.third
        seedTitles = built.second

        val records = built.first
        when {
            // The empty check must come first: all {} is true for an empty list, so no catalogue
            // would otherwise show as NO_IDENTIFIERS.
            effectiveSeeds.isEmpty() -> {
                phase = Phase.NO_CATALOGUE; return
            }
            records.all { it.lookupDoi == null } -> {
                phase = Phase.NO_IDENTIFIERS; return
            }
        }

        if (force || isSourceDue(now)) {
            val found = try {
                source.candidates(records)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }
            // A null result (failed discovery) leaves the merged pool and lastRefreshAt as they
            // were.
            if (found != null) state = state.merge(found, now)
            // A failed discovery keeps the stale pool and still picks.
        }
        // Picking runs even when discovery was skipped or failed, so a new day still gets papers
        // from the existing pool.
        val (picked, shown) = state.pickToday(now, zone(), DismissalLearning(state.records))
        state = picked
        applyScene(now)
        translateTitles()
        // READY is set before saving and the notice work, so the screen does not wait on the file
        // write.
        phase = Phase.READY
        save()
        updateSurvey(now)
        reportTodayShown(shown.size, ScoutState.dayKey(now, zone()))
        rescheduleNotice()
    }

    /** Reported at most once per day. */
    private fun reportTodayShown(count: Int, day: String) {
        // The day is stored in settings, so reopening the app on the same day does not report
        // again. Sample and demo sorting is never reported.
        if (!isOwnLibrary || count <= 0 || settings.todayShownDay == day) return
        settings.todayShownDay = day
        telemetry.todayShown(count)
    }

    /** Discovery is due after the refresh interval or on a new day. */
    private fun isSourceDue(now: Instant): Boolean {
        val last = state.lastRefreshAt ?: return true
        // With a 6 h interval, a refresh at 23:00 followed by one at 00:30 is only 1.5 h apart,
        // but the day key changed, so discovery is due.
        return now.toEpochMilli() - last.toEpochMilli() >= REFRESH_INTERVAL_MILLIS
                || ScoutState.dayKey(last, zone()) != ScoutState.dayKey(now, zone())
    }

    /** Translates the titles not yet cached for the current language. */
    private suspend fun translateTitles() {
        val translator = platform.titleTranslator ?: return
        // Only titles with no cached translation for the current language are sent.
        val titles = (todayRecords + laterRecords)
            .filter { translatedTitle(it) == null }
            .associate { it.id to it.candidate.title }
        if (titles.isEmpty()) return
        // A failed translation keeps the originals and the screen still works.
        val translations = try {
            translator.translate(titles, targetLanguage)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) { emptyMap() }
        if (translations.isEmpty()) return
        state = state.copy(
            translations = state.translations + translations.mapKeys { translationKey(it.key) },
        )
    }

    /** Writes the state on the saving dispatcher. */
    private suspend fun save() {
        // State, index, time and store are captured before switching dispatchers. A later state
        // change or a sample switch cannot alter or redirect this write.
        val snapshot = state
        val index = library
        val now = now()
        val store = store
        withContext(saving) { store.save(snapshot, index, now) }
    }

    suspend fun sort(record: ScoutRecord, triage: Triage) {
        state = state.sort(record.id, triage, now())
        if (isOwnLibrary) telemetry.triaged(triage)
        didSort()
    }

    suspend fun unsort(record: ScoutRecord) {
        state = state.unsort(record.id)
        didSort()
    }

    /** Opens the paper in the reader; if that fails, parks it for later and shows the missing hand-off. */
    suspend fun read(record: ScoutRecord) {
        val plan = Handoff.plan(record.candidate, library, platform::readerLink)
        if (isOwnLibrary) telemetry.readTapped(plan.isInLibrary)
        // A missing URL, a false return or a thrown error all count as not opened.
        val opened = plan.url?.let { runCatching { platform.openReader(it) }.getOrDefault(false) } ?: false
        if (opened) {
            // sort() saves and updates the survey, so nothing more is needed here.
            sort(record, Triage.READ) // opening is reading
            return
        }
        if (isOwnLibrary) telemetry.handoffMissing()
        // Park it for later rather than leave the reader with nothing.
        state = state.sort(record.id, Triage.LATER, now())
        didSort()
        // This is read after the sort, so the sheet shows the record already parked in LATER.
        missingHandoff = state.record(record.id)
    }

    /** Saves, updates the survey, asks once for notices and reschedules the morning notice. */
    private suspend fun didSort() {
        save()
        updateSurvey(now())
        if (!isOwnLibrary) return
        val notices = platform.notices ?: return
        // The flag is set before asking, so a throwing or ignored prompt is still never repeated.
        if (!settings.notificationsAsked) {
            settings.notificationsAsked = true
            runCatching { notices.askPermission() }
        }
        rescheduleNotice()
    }

    /** Reschedules the morning notice in the background. */
    private fun rescheduleNotice() {
        if (!isOwnLibrary) return
        val notices = platform.notices ?: return
        // Values are read here, on the caller's thread, so the background job never touches model
        // state.
        val scheduling = state.hasUnshownPapers
        val files = platform.familyFiles
        val now = now()
        val zone = zone()
        background.launch { NoticeScheduler.reschedule(scheduling, notices, files, now, zone) }
    }

    fun closeSheets() {
        showsLater = false
        showsAbout = false
        missingHandoff = null
    }

    /** Closes the topmost open sheet and reports whether one was open. */
    fun closeTopSheet(): Boolean = when {
        // The hand-off sheet is checked first because it sits above the later and about sheets.
        missingHandoff != null -> { missingHandoff = null; true }
        showsLater -> { showsLater = false; true }
        showsAbout -> { showsAbout = false; true }
        else -> false
    }

    fun finishWelcome(shareUsage: Boolean) {
        settings.shareUsage = shareUsage
        this.shareUsage = shareUsage
        settings.welcomeSeen = true
        applySharing()
        showsWelcome = false
    }

    fun answerSurvey(answer: SurveyAnswer?) {
        // A null answer means declined. It still sets surveyAsked, so the survey is never shown
        // again.
        settings.surveyAsked = true               // answered or declined, asked once
        answer?.let { telemetry.surveyAnswered(it) }
        showsSurvey = false
    }

    private fun updateSurvey(now: Instant) {
        showsSurvey = SurveyRule.shouldAsk(
            settings.firstLaunchAt, state.sortCount,
            settings.surveyAsked, now,
        )
    }

    private var sceneApplied = false

    /** Sets up the demo's store scene once. */
    private fun applyScene(now: Instant) {
        val scene = platform.launch.scene
        // The scene is applied only once per model, even though refresh runs many times.
        if (!isDemo || sceneApplied || scene == null) return
        sceneApplied = true
        val recs = todayRecords
        when (scene) {
            StoreScene.TODAY -> Unit
            StoreScene.SORTED -> {
                applySceneSort(recs, 0, now, Triage.READ, 2)
                applySceneSort(recs, 1, now, Triage.LATER, 1)
            }
            StoreScene.DONE -> {
                applySceneSort(recs, 0, now, Triage.READ, 3)
                applySceneSort(recs, 1, now, Triage.LATER, 2)
                applySceneSort(recs, 2, now, Triage.DISMISSED, 1)
            }
            StoreScene.LATER -> {
                val recIds = recs.map { it.id }.toSet()
                // Records not in today's set are parked as LATER, staggered one day apart. Index 0
                // is 86,400 s back, index 1 is 172,800 s back.
                state.records.filter { it.id !in recIds }.forEachIndexed { i, rec ->
                    state = state.sort(rec.id, Triage.LATER, now.minusSeconds(86_400L * (i + 1)))
                }
                showsLater = true
            }
            StoreScene.ABOUT -> showsAbout = true
        }
    }

    private fun applySceneSort(recs: List<ScoutRecord>, i: Int, now: Instant, triage: Triage, minutesAgo: Long) {
        val rec = recs.getOrNull(i) ?: return
        // For example, minutesAgo = 2 dates the sort 120 s before now. A missing index is skipped,
        // so a short day still works.
        state = state.sort(rec.id, triage, now.minusSeconds(60L * minutesAgo))
    }

    private fun liveStore() = ScoutStore(File(platform.appFolder, STATE_FILE), platform.familyFiles)

    private fun configure(sample: Boolean) {
        inSampleMode = sample
        // Demo and sample keep separate files, and neither gets the family files, so they never
        // touch the live state.
        store = if (sample) ScoutStore(File(platform.appFolder, if (isDemo) DEMO_STATE_FILE else SAMPLE_STATE_FILE), null)
        else liveStore()
        // The state is always reloaded from the newly chosen file, so switching modes replaces the
        // in-memory state.
        state = store.load()
    }

    companion object {
        const val STATE_FILE = "state.json"
        const val SAMPLE_STATE_FILE = "state-sample.json"
        const val DEMO_STATE_FILE = "state-demo.json"
        /**
         * 6 × 3,600,000 = 21,600,000 ms.
         */
        const val REFRESH_INTERVAL_MILLIS = 6L * 3_600_000L

        /** Clears the app folder and the settings when the launch asks for a reset. */
        fun resetIfAsked(platform: Platform) {
            if (!platform.launch.reset) return
            platform.appFolder.deleteRecursively()
            Settings(platform.prefs).clear()
        }

        /** The language the texts pick for the device languages. */
        fun language(platform: Platform): AppLanguage =
            Texts.forLanguages(platform.languages).language
    }
}
