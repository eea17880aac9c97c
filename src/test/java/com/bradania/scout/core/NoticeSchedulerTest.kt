/*
 * Checks NoticeScheduler.reschedule in the Tokyo zone at 16:30, using a recording MorningNotices
 * and a notices ledger in a temporary folder. The tests expect one cancel per call. After that,
 * the scheduler either claims the first morning no other app holds, by scheduling it and writing a
 * scout entry, or claims nothing and removes scout's entry. A ledger of another version, or a read
 * that fails, leaves the other entries as they were.
 */
package com.bradania.scout.core

import com.bradania.scout.core.NoticesLedger.Entry
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit.DAYS
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Test

class NoticeSchedulerTest {
    private val zone = ZoneId.of("Asia/Tokyo")
    private val now = Instant.parse("2025-03-10T07:30:00Z") // 16:30 in Tokyo

    /** 09:00 in Tokyo on that day of March 2025. */
    private fun morning(day: Int) = Instant.parse("2025-03-%02dT00:00:00Z".format(day))

    /**
     * allowed and keeps set what allowed() and schedule() return. schedule records every time it
     * is asked for, even when it refuses.
     */
    private class Notices(val allowed: Boolean = true, val keeps: Boolean = true) : MorningNotices {
        val scheduled = mutableListOf<Instant>()
        var cancels = 0
        override fun allowed() = allowed
        override suspend fun askPermission() = Unit
        override fun schedule(at: Instant) = keeps.also { scheduled += at }
        override fun cancel() { cancels++ }
    }

    private fun files(text: String) = FolderFamilyFiles(createTempDirectory().toFile()).apply { write(NoticesLedger.FILE_NAME, text) }
    private fun files(vararg entries: Entry) = files(NoticesLedger(entries.toList()).encode())
    /**
     * Reads back the ledger's last entries, and it needs the file to exist.
     */
    private fun FamilyFiles.ledger() = NoticesLedger.decode(read(NoticesLedger.FILE_NAME)!!).last

    @Test
    fun plansNineOClockOfTheFirstMorningNoOtherAppHolds() {
        val taken = Entry("read", morning(11), "today")
        // A week-old entry goes; scout's own pending claim never blocks a day and is replaced.
        val files = files(Entry("latex", now.minus(8, DAYS), "today"), taken, Entry("scout", morning(12), "today"))
        val notices = Notices()
        NoticeScheduler.reschedule(true, notices, files, now, zone)
        assertEquals(1, notices.cancels)
        assertEquals(listOf(morning(12)), notices.scheduled)
        assertEquals(listOf(taken, Entry("scout", morning(12), "today")), files.ledger())
    }

    @Test
    fun nothingIsClaimedWhenTheWindowIsFullNoticesAreOffRefusedOrNotDue() {
        // Read holds 11 to 13 March, so no morning within reach is free and nothing is scheduled.
        val full = listOf(11, 12, 13).map { Entry("read", morning(it), "today") }
        Notices().let { NoticeScheduler.reschedule(true, it, files(*full.toTypedArray()), now, zone); assertEquals(emptyList<Instant>(), it.scheduled) }

        // The three cases are: notices switched off, a schedule the system refuses, and no new
        // papers.
        val cases = listOf(true to Notices(allowed = false), true to Notices(keeps = false), false to Notices())
        for ((hasNewPapers, notices) in cases) {
            val files = files(Entry("scout", morning(11), "today"))
            NoticeScheduler.reschedule(hasNewPapers, notices, files, now, zone)
            assertEquals(1, notices.cancels)
            // The cancelled wake-up's claim is released.
            assertEquals(emptyList<Entry>(), files.ledger())
        }

        // A ledger of another version is left as it is, with no wake-up pending.
        val other = """{"last":[],"version":2}"""
        val files = files(other)
        val notices = Notices()
        NoticeScheduler.reschedule(true, notices, files, now, zone)
        assertEquals(1 to emptyList<Instant>(), notices.cancels to notices.scheduled)
        assertEquals(other, files.read(NoticesLedger.FILE_NAME))

        // A read that fails leaves the other apps' entries in place.
        val held = files(Entry("read", morning(11), "today"))
        // Passes every call through to held, except read, which throws.
        val failing = object : FamilyFiles by held { override fun read(name: String): String = throw IOException("busy") }
        NoticeScheduler.reschedule(true, Notices(), failing, now, zone)
        assertEquals(listOf(Entry("read", morning(11), "today")), held.ledger())
    }
}
