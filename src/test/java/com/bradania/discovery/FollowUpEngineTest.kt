/*
 * Runs FollowUpEngine against a works file written into a temporary directory, with a clock the
 * tests move by hand. engine() builds a new engine each time over the same followups.json, so a
 * second engine reads what an earlier run saved. The first test covers ranking, the saved batch,
 * when a run is due, and a repeat run. The second test derives bands, notices, reasons, marks and
 * screen state from one run's report.
 */
package com.bradania.discovery

import com.bradania.stubs.openalex.WorksFileOpenAlexTransport
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FollowUpEngineTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own directory and
     * starts with no saved followups.json.
     */
    private val dir: File = Files.createTempDirectory("followups").toFile()
    /**
     * This is a var because engines read it through the now lambda, so moving it later also
     * changes the time an engine that already exists sees.
     */
    private var now = Instant.parse("2025-06-01T08:00:00Z")
    private val transport = WorksFileOpenAlexTransport(Works.file(dir))
    /**
     * The seeds match the library works by DOI. Alpha's annotation count of 3 comes back later as
     * the Annotations(3) detail among the first follow-up's reasons.
     */
    private val seeds = listOf(
        FollowUpSeed("alpha", "Alpha paper", "Byron, Ada", Works.ALPHA, annotationCount = 3),
        FollowUpSeed("beta", "Beta paper", "Byron, Ada", Works.BETA),
        FollowUpSeed("gamma", "Gamma paper", "Byron, Ada", Works.GAMMA),
    )

    private fun engine() = FollowUpEngine(
        store = FollowUpStore(File(dir, FollowUpStore.FILE_NAME)),
        transport = transport,
        networkAllowed = { true },
        apiKey = { null },
        networkPath = { FollowUpNetworkPath.UNMETERED },
        now = { now },
    )

    private fun run(): FollowUpReport = runBlocking { engine().run(seeds, emptyList()) }

    /**
     * This is the expected event for the gamma seed as the first run reports it, with isNew true;
     * later checks expect a copy with isNew false.
     */
    private val retracted = FollowUpLibraryEvent("gamma", "HTTPS://OPENALEX.ORG/W3", FollowUpLibraryEvent.Kind.Retracted, true)

    /** Job 22: a run reports the retracted library work once as new, ranks the citing scan into a stored batch. */
    @Test
    fun runReportsRetractionAndRanksCitingWorks() {
        val report = run()
        assertEquals(FollowUpReport.Outcome.Completed, report.outcome)
        assertEquals(listOf(retracted), report.retractions)
        // Score (alpha weighs 2, beta 1, two cited x1.5), then the later date; the old and the erratum are left out.
        assertEquals(listOf("Cites both", "Cites alpha", "Cites beta, newer", "Cites beta, older"), report.followUps.map { it.title })
        // Worked score: "Cites both" scores (2 + 1) × 1.5 = 4.5, and each single-seed work scores
        // its seed's weight. The two beta works tie at 1.0, so their dates decide their order.
        assertEquals(listOf(4.5, 2.0, 1.0, 1.0), report.followUps.map { it.score })

        val fresh = engine()  // a new engine over the same followups.json
        runBlocking {
            assertEquals(report.followUps, fresh.latestBatch()?.ranked)
            // Right after a run, a one-day interval has not passed; moving the clock forward by
            // 86,400 seconds makes the run due.
            assertFalse(fresh.isDue(1.days))
            now = now.plusSeconds(86_400)
            assertTrue(fresh.isDue(1.days))
            val again = fresh.run(seeds, emptyList())
            assertEquals(listOf(retracted.copy(isNew = false)), again.retractions)
            assertEquals(emptyList(), again.followUps)  // every citing work was seen last time
            // retraction(seed) narrows the events to that seed: gamma's event comes back, and
            // alpha has none.
            assertEquals(listOf(retracted.copy(isNew = false)), fresh.retraction(seeds[2]).retractions)
            assertEquals(emptyList(), fresh.retraction(seeds[0]).retractions)
        }
    }

    /** Job 23: the presentation helpers computed from that run's report and batch. */
    @Test
    fun presentationFollowsTheReport() {
        val report = run()
        val access = FollowUpAccess.FULL
        // A band appears only for a seed with a retraction, with access allowed, and whose key
        // "retracted:gamma" is not in the dismissed set. The 5 passes through into the band
        // unchanged.
        assertEquals(FollowUpBand.Retracted("retracted:gamma", 5), FollowUpBand.band("gamma", report.retractions, emptySet(), access, 5))
        assertNull(FollowUpBand.band("gamma", report.retractions, setOf("retracted:gamma"), access, 5))
        assertNull(FollowUpBand.band("gamma", report.retractions, emptySet(), FollowUpAccess.NONE, 5))
        assertNull(FollowUpBand.band("alpha", report.retractions, emptySet(), access, 5))

        val titles = seeds.associate { it.id to it.title }
        // A new retraction comes first and is named by its seed's title. With only old
        // retractions, the notice becomes a summary of the follow-up count and the top title.
        assertEquals(FollowUpNotice.Retracted("Gamma paper"), FollowUpNotice.make(access, report, titles::get))
        val summary = FollowUpNotice.Summary(4, "Cites both")
        assertEquals(summary, FollowUpNotice.make(access, report.copy(retractions = listOf(retracted.copy(isNew = false))), titles::get))
        // With retraction-only access and no retractions, there is nothing to announce. A run that
        // ended NetworkOff also gives no notice.
        assertNull(FollowUpNotice.make(FollowUpAccess.RETRACTIONS, report.copy(retractions = emptyList()), titles::get))
        assertNull(FollowUpNotice.make(access, report.copy(outcome = FollowUpReport.Outcome.NetworkOff, retractions = emptyList()), titles::get))
        // 08:00 plus the hour's lead is 09:00, not later than it: the next morning.
        assertEquals(Instant.parse("2025-06-02T09:00:00Z"), FollowUpNotice.fireDate(now, ZoneOffset.UTC))
        // Half an hour earlier the time is 07:30, and adding the lead stays before 09:00, so the
        // notice fires the same morning.
        assertEquals(Instant.parse("2025-06-01T09:00:00Z"), FollowUpNotice.fireDate(now.minusSeconds(1800), ZoneOffset.UTC))

        // The top-ranked work cites alpha, which carries the annotation detail, and cites one more
        // seed, which becomes AlsoCites(1).
        val both = report.followUps[0]
        assertEquals(
            listOf(FollowUpReason.Cites(both.cites[0], FollowUpReason.CitedDetail.Annotations(3)), FollowUpReason.AlsoCites(1)),
            FollowUpReason.reasons(both),
        )
        assertEquals("alpha", both.cites[0].seedId)
        // followUps[2] cites only beta, which has no annotations, so it carries no detail.
        assertEquals(FollowUpReason.CitedDetail.None, FollowUpReason.detail(report.followUps[2].cites[0]))

        val batch = runBlocking { engine().latestBatch() }
        // Counts per seed: alpha is cited by "Cites both" and "Cites alpha", which makes 2. Beta
        // is cited by both and by the two beta works, which makes 3. Fifteen days later, no marks
        // remain.
        assertEquals(mapOf("alpha" to 2, "beta" to 3), FollowUpMarks.counts(batch, now))
        assertEquals(emptyMap(), FollowUpMarks.counts(batch, now.plusSeconds(15 * 86_400)))

        val store = FollowUpScreenStore(File(dir, FollowUpScreenStore.FILE_NAME))
        // The screen state absorbs the report with every option on, keeps the retraction event,
        // and must read back equal from its own file.
        val screen = FollowUpScreenState().absorb(report, FollowUpEngine.Options.ALL)
        assertEquals(listOf(retracted), screen.events)
        store.save(screen)
        assertEquals(screen, store.load())
    }
}
