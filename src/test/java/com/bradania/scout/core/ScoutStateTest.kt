/*
 * Tests ScoutState through its two steps. merge folds a new candidate list into the records, and
 * pickToday stamps and returns the day's picks. The sort calls then mark picks triaged so that a
 * later day can pick again. Each test chains these calls on immutable states, using two instants
 * twelve hours apart.
 */
package com.bradania.scout.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoutStateTest {
    private val t1 = Instant.parse("2026-03-02T08:00:00Z")
    private val t2 = Instant.parse("2026-03-02T20:00:00Z")
    private val none = DismissalLearning(emptyList())

    /**
     * The id defaults to the title, and the title defaults to the DOI, so cand(null) has an empty
     * id and title.
     */
    private fun cand(doi: String?, score: Double = 1.0, title: String = doi.orEmpty()) =
        Candidate(id = title, doi = doi, title = title, score = score)

    private fun rec(doi: String, shown: Instant? = null, triage: Triage? = null) =
        ScoutRecord(cand(doi), t1, firstShownAt = shown, triage = triage, id = doi)

    @Test
    fun mergeKeepsShownAndSortedRecordsAndAddsNewOnesInOrder() {
        val old = ScoutState(records = listOf(
            rec("10.1/shown", shown = t1), rec("10.1/sorted", triage = Triage.LATER), rec("10.1/unseen"), rec("10.1/known"),
        ))
        val merged = old.merge(listOf(
            cand("10.1/new", title = "first"), cand("10.1/known", title = "fresh"), cand(null), cand("10.1/NEW", title = "repeat"),
        ), t2)
        // "shown" and "sorted" are kept because they were shown or triaged, and "unseen" is
        // dropped because the new list lacks it. "known" keeps its place but takes the fresh
        // candidate. cand(null) is dropped. "10.1/NEW" is treated as the same DOI as "10.1/new",
        // so only the first copy, titled "first", is added at the end.
        assertEquals(listOf("10.1/shown", "10.1/sorted", "10.1/known", "10.1/new"), merged.records.map { it.id })
        assertEquals("fresh", merged.record("10.1/known")!!.candidate.title)
        assertEquals("first", merged.record("10.1/new")!!.candidate.title)
        assertEquals(t2, merged.record("10.1/new")!!.foundAt)
        assertEquals(t2, merged.lastRefreshAt)
    }

    @Test
    fun todaysPickIsStampedOnceAndKeptForTheDay() {
        // b scores 2.0 against a's 1.0, so it comes first in the returned keys.
        val (picked, keys) = ScoutState().merge(listOf(cand("10.1/a", 1.0), cand("10.1/b", 2.0)), t1)
            .pickToday(t1, ZoneOffset.UTC, none)
        assertEquals(listOf("10.1/b", "10.1/a"), keys)
        assertTrue(picked.records.all { it.firstShownAt == t1 })

        // Later that day a better paper arrives: the day's pick stands, and the picked papers stay.
        val (same, sameKeys) = picked.merge(listOf(cand("10.1/c", 9.0)), t2).pickToday(t2, ZoneOffset.UTC, none)
        assertEquals(keys, sameKeys)
        // c outscores both picks but arrived after the day's pick, so it stays unshown.
        assertNull(same.record("10.1/c")!!.firstShownAt)

        val sorted = same.sort("10.1/b", Triage.READ, t2).sort("10.1/a", Triage.LATER, t2)
        assertTrue(sorted.isTodayDone())
        // A day later, with both picks triaged, c is the only untriaged record left, so it is the
        // whole new pick.
        val (_, next) = sorted.pickToday(t2.plusSeconds(86_400), ZoneOffset.UTC, none)
        assertEquals(listOf("10.1/c"), next)
    }
}
