/*
 * Drives the app's screens under Robolectric. The flows covered are the welcome and its sharing
 * choice, the later sheet, the about sheet, and the one-time survey. Settings are read and written
 * through the same shared preferences the app uses, stored as the strings "true" and "false". The
 * survey test moves the default time zone to cross a local day and restores it afterwards.
 */
package com.bradania.scout.ui

import android.content.Context
import com.bradania.scout.Screen
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 2, 9, 10 and 12, driven through MainActivity's screen. */
@RunWith(RobolectricTestRunner::class)
class ScoutAppTest {
    /**
     * The same preferences file the app uses, so tests can preset settings before a launch and
     * read them back after.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bradania-scout", Context.MODE_PRIVATE)

    /** A launch past the welcome, in the sample library with today's picks on screen. */
    private fun sample(): Screen {
        // With the welcome marked seen, the launch goes straight to the no-library screen.
        prefs.edit().putString(Settings.WELCOME_SEEN, "true").commit()
        return Screen.launch().also {
            it.waitForText("Try the sample")
            it.click("Try the sample")
            it.waitForText("This is a sample library.")
            // Waiting for Dismiss makes sure the cards are drawn before the caller reads or clicks
            // them.
            it.waitForText("Dismiss")
        }
    }

    @Test
    fun welcomeSavesTheChoiceAndShowsOnce() {
        val screen = Screen.launch()
        listOf("Welcome to Scout", "Up to three new papers a day", "Sort each one", "Read opens the paper",
            "Share anonymous usage data").forEach { assertTrue(it, screen.shows(it)) }
        // The switch starts on, so this one click stores "false", as asserted below.
        screen.click("Share anonymous usage data")
        screen.click("Start")
        screen.waitForText("No library yet")
        assertFalse(screen.shows("Welcome to Scout"))
        assertEquals("false", prefs.getString(Settings.SHARE_USAGE, null))
        assertEquals("true", prefs.getString(Settings.WELCOME_SEEN, null))

        // WELCOME_SEEN is now stored, so this launch skips the welcome.
        val again = Screen.launch()
        again.waitForText("No library yet")
        assertFalse(again.shows("Welcome to Scout"))
    }

    @Test
    fun laterSheetListsNewestFirstWithActions() {
        val screen = sample()
        // The button's label carries the parked count, so it starts as "Later (0)".
        screen.click("Later (0)")
        assertTrue(screen.shows("Nothing saved for later"))
        assertTrue(screen.shows("Papers you put off with Later wait here."))
        screen.click("Close")

        val titles = cardTitles(screen)
        assertEquals(3, titles.size)
        // Each click hits the topmost card that still has actions. Waiting for the count to rise
        // keeps the next click from landing before the screen updates.
        repeat(3) { i -> screen.click("Later"); screen.waitForText("Later (${i + 1})") }
        screen.click("Later (3)")
        assertFalse(screen.shows("Nothing saved for later"))
        // The sheet lists the last parked paper first, which is the reverse of the card order.
        assertEquals(titles.reversed(), sheetTitles(screen, titles))

        // The newest (the last parked) is dismissed from the sheet: the rest stay, the count drops.
        screen.click("Dismiss")
        screen.waitForText("Later (2)")
        // The dismissed entry was titles[2], so titles[0] and titles[1] remain, still newest
        // first.
        assertEquals(titles.take(2).reversed(), sheetTitles(screen, titles))
    }

    @Test
    fun aboutShowsTextsVersionAndSwitch() {
        val screen = sample()
        screen.click("About Scout")
        listOf("Scout picks up to three papers a day", "Privacy", "Your library stays on this device",
            "Version 1.0.0 (2)").forEach { assertTrue(it, screen.shows(it)) }
        // Each click flips the stored choice, first to "false" and then back to "true".
        screen.click("Share anonymous usage data")
        assertEquals("false", prefs.getString(Settings.SHARE_USAGE, null))
        screen.click("Share anonymous usage data")
        assertEquals("true", prefs.getString(Settings.SHARE_USAGE, null))
        screen.click("Done")
        assertFalse(screen.shows("Your library stays on this device"))
    }

    @Test
    fun surveyAfterFourteenDaysAndFiveSortsAskedOnce() {
        // The JVM default zone is shared, so it is saved here and restored in finally.
        val zone = TimeZone.getDefault()
        try {
            // A first launch 15 days ago is past the fourteen-day mark, so only the sort count
            // decides.
            prefs.edit().putString(Settings.FIRST_LAUNCH_AT, Instant.now().minus(Duration.ofDays(15)).toString()).commit()
            // Day one, far west: the three picks are sorted.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            val first = sample()
            repeat(3) { i -> first.click("Later"); first.waitForText("Later (${i + 1})") }
            // Three sorts are below the five needed.
            assertFalse(first.shows("How would you feel"))
            // The next day (far east, 26 h ahead) brings the other two picks; the fifth sort asks.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
            // In these zone names the sign is inverted: Etc/GMT-14 is UTC+14 and Etc/GMT+12 was
            // UTC-12. The local date therefore moves to the next day.
            val next = Screen.launch()
            next.waitForText("Dismiss")
            next.click("Dismiss")
            next.waitForText("Undo")
            // The fourth sort still does not ask.
            assertFalse(next.shows("How would you feel"))
            next.click("Dismiss")
            next.waitForText("How would you feel if you could no longer use Scout?")
            listOf("Very disappointed", "Somewhat disappointed", "Not disappointed", "I no longer use Scout", "Close")
                .forEach { assertTrue(it, next.shows(it)) }
            next.click("Somewhat disappointed")
            assertFalse(next.shows("How would you feel"))
            // Answering stores SURVEY_ASKED as "true", which stops any later asking.
            assertEquals("true", prefs.getString(Settings.SURVEY_ASKED, null))
            // Undo and sort again: still five sorts, but asked once.
            next.click("Undo")
            next.waitForText("Dismiss")
            next.click("Dismiss")
            next.waitForText("All sorted")
            // The undone dismissal is sorted again, bringing the count back to five, but the
            // stored flag keeps the survey away and both of the day's picks are sorted.
            assertFalse(next.shows("How would you feel"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Today's card titles, top to bottom: the texts just before each card's byline. */
    private fun cardTitles(screen: Screen): List<String> {
        val texts = screen.texts()
        // A title is any text whose next text holds the " · " byline separator.
        return texts.filterIndexed { i, _ -> texts.getOrNull(i + 1)?.contains(" · ") == true }
    }

    /** [titles] in the order the open later sheet (after its heading and close button) lists them. */
    private fun sheetTitles(screen: Screen, titles: List<String>): List<String> {
        val texts = screen.texts()
        // The sheet's heading is the "Later" followed directly by "Close"; only texts from there
        // on count, so card titles outside the sheet are ignored.
        val start = texts.indices.last { texts[it] == "Later" && texts.getOrNull(it + 1) == "Close" }
        return texts.drop(start).filter { it in titles }
    }
}
