/*
 * Drives the today screen under Robolectric. It covers the no-catalogue screen, the sample's three
 * cards, Later, Dismiss and Undo surviving a relaunch, and Read handing the DOI to the reader app
 * or parking the paper when no app takes it. The sample state file is polled to confirm each
 * change was saved.
 */
package com.bradania.scout.ui

import com.bradania.scout.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4, 5, 7 and 8 through MainActivity: no catalogue, the sample's picks, sorting, reading. */
@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The sample state file lives under the app's files folder, in scout/.
     */
    private val sampleFile get() = File(app.filesDir, "scout/${ScoutModel.SAMPLE_STATE_FILE}")

    /** First launch: past the welcome to the no-catalogue screen, then into the sample. */
    private fun sample(): Screen = Screen.launch().apply {
        // No WELCOME_SEEN is preset, so the welcome's Start button must be passed first.
        click("Start")
        waitForText("Try the sample")
        click("Try the sample")
        waitForText("Today")
    }

    /**
     * Saving may lag the click, so this polls until the file exists and its text passes the check.
     */
    private fun Screen.saved(check: (String) -> Boolean) =
        waitFor("the state file") { sampleFile.isFile && check(sampleFile.readText()) }

    @Test
    fun noCatalogueOffersTheSampleWhosePicksShowUntilItEnds() {
        val s = Screen.launch()
        s.click("Start")
        s.waitForText("No library yet")
        assertTrue(s.shows("Scout reads your library from the Zotero or Mendeley reader app."))
        s.click("Try the sample")
        s.waitForText("Today")
        assertTrue(s.shows("This is a sample library."))
        // Five fixture papers, three cards, best first, each with its byline and why line.
        val t = s.texts()
        // One Read button per card gives three cards.
        assertEquals(3, t.count { it == "Read" })
        val first = t.indexOf("Language Models are Few-Shot Learners")
        // The higher-ranked paper must be drawn above LoRA.
        assertTrue(first in 0 until t.indexOf("LoRA: Low-Rank Adaptation of Large Language Models"))
        // The byline is the first author with "et al.", then the year and the venue, joined by " ·
        // ".
        assertEquals("Brown, Tom B. et al. · 2020 · NeurIPS", t[first + 1])
        // The why line names the cited seeds joined with "and".
        assertTrue(t[first + 2], t[first + 2].startsWith("Cites Attention Is All You Need and "))
        assertEquals(3, t.count { it.startsWith("Cites ") })

        s.click("End sample")
        s.waitForText("No library yet")
        assertFalse(s.shows("This is a sample library."))
    }

    @Test
    fun laterDismissAndUndoAreKeptOverARestart() {
        var s = sample()
        s.click("Dismiss")
        // The state file stores each triage as a quoted word such as "dismissed".
        s.saved { "\"dismissed\"" in it }
        s.click("Later") // the first card has no actions left, so this is the second card's
        assertTrue(s.shows("Dismissed"))
        assertTrue(s.shows("Later (1)"))
        s.saved { "\"dismissed\"" in it && "\"later\"" in it }
        s.click("Undo")
        // Undo removes the dismissal from the saved file as well.
        s.saved { "\"dismissed\"" !in it }

        s = Screen.launch()
        s.waitForText("Saved for later")
        assertTrue(s.shows("Later (1)"))
        assertFalse(s.shows("Dismissed"))
        // After the relaunch the parked card has no actions, and the other two still offer
        // Dismiss.
        assertEquals(2, s.texts().count { it == "Dismiss" })
        s.click("Dismiss")
        s.click("Dismiss")
        // Dismissing both leaves no card to sort.
        assertTrue(s.shows("All sorted"))
    }

    @Test
    fun readOpensTheReaderOrParksThePaperWithTheHandoffSheet() {
        var s = sample()
        s.click("Read")
        assertTrue(s.shows("Opened in your reader"))
        val sent = shadowOf(app).nextStartedActivity
        // The intent goes to the Zotero reader's package with an add link whose DOI has '/'
        // encoded as %2F.
        assertEquals("com.bradania.zotero", sent.`package`)
        assertEquals("bradania-zotero://add?doi=10.48550%2Farxiv.2005.14165", sent.dataString)
        s.saved { "\"read\"" in it }

        // No reader installed: nothing takes the link.
        shadowOf(app).checkActivities(true)
        s.click("Read")
        s.waitForText("No reader app")
        assertTrue(s.shows("The paper was saved for later."))
        assertTrue(s.shows("Zotero download page"))
        assertTrue(s.shows("Mendeley download page"))
        assertTrue(s.shows("Later (1)"))
        // The first paper stays "read" while the second, which no reader took, is saved as
        // "later".
        s.saved { "\"read\"" in it && "\"later\"" in it }

        s = Screen.launch()
        // After the relaunch both triages are back, but the handoff sheet is not shown again.
        s.waitForText("Opened in your reader")
        assertTrue(s.shows("Saved for later"))
        assertFalse(s.shows("No reader app"))
    }
}
