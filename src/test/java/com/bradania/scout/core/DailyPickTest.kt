/*
 * Checks the order and the limit of DailyPick, and how DismissalLearning lowers the seeds whose
 * citing papers were dismissed.
 */
package com.bradania.scout.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class DailyPickTest {
    private val at = Instant.parse("2026-03-02T08:00:00Z")

    /**
     * The id also serves as the title, and every record carries the same fixed instant.
     */
    private fun rec(id: String, score: Double, date: String? = null, cites: List<CitedSeed> = emptyList(), triage: Triage? = null) =
        ScoutRecord(Candidate(id = id, title = id, publicationDate = date, score = score, cites = cites), at, triage = triage, id = id)

    @Test
    fun picksAtMostThreeUntriagedBestFirstThenNewestThenById() {
        val records = listOf(
            rec("a", 1.0), rec("b", 9.0, triage = Triage.LATER), rec("c", 2.0, "2020-01-01"),
            rec("e", 2.0, "2021-01-01"), rec("d", 2.0, "2021-01-01"), rec("f", 2.0),
        )
        // b is skipped as triaged. Among the 2.0 scores the 2021 dates lead, with d before e by
        // id, then comes c. Undated f and the lower-scored a fall outside the three.
        assertEquals(listOf("d", "e", "c"), DailyPick.pick(records, DismissalLearning(emptyList())))
    }

    @Test
    fun dismissalsDockTheCitedSeedsAndReRankTheirTrail() {
        val s1 = CitedSeed("s1", 2.0)
        val s2 = CitedSeed("s2", 1.5)
        val pool = listOf(
            rec("x1", 2.0, cites = listOf(s1), triage = Triage.DISMISSED),
            rec("x2", 2.0, cites = listOf(s1), triage = Triage.DISMISSED),
            rec("x3", 2.0, cites = listOf(s1), triage = Triage.DISMISSED),
            rec("k", 2.0, cites = listOf(s1, s1), triage = Triage.READ), // a keep, counted once
            rec("p1", 2.0, cites = listOf(s1)), // untriaged: neither docks nor credits
            rec("p2", 1.5, cites = listOf(s2)),
        )
        val learning = DismissalLearning(pool)
        // s1 has three dismissals against one keep. s2 has neither, so its multiplier stays at 1.
        assertEquals(0.49, learning.multiplier("s1"), 1e-9)
        assertEquals(1.0, learning.multiplier("s2"), 0.0)
        assertEquals(DismissalLearning.FLOOR, DismissalLearning.multiplier(5, 0), 0.0)
        assertEquals(listOf("p1", "p2"), DailyPick.pick(pool, DismissalLearning(emptyList())))
        // Without learning, p1 leads on its higher score, and docking s1 puts p2 first. The
        // triaged records never appear in either pick.
        assertEquals(listOf("p2", "p1"), DailyPick.pick(pool, learning))
    }
}
