/*
 * Runs the app under a ja-JP configuration: through the welcome, into the sample, then a check
 * that the day's heading and date are Japanese and no English heading is left.
 */
package com.bradania.scout.ui

import com.bradania.scout.Screen
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 18: a Japanese device gets the Japanese texts and Japanese dates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ja-rJP")
class LanguagesTest {
    @Test
    fun japaneseDeviceShowsJapanese() {
        val screen = Screen.launch()
        screen.waitForText("Scout へようこそ")
        screen.click("はじめる")
        screen.click("サンプルを試す")
        screen.waitForText("今日")
        val day = LocalDate.now()
        // The expected date is the month number with 月, the day with 日, then the full Japanese
        // weekday name, with no spaces, built from the current date.
        screen.waitForText("${day.monthValue}月${day.dayOfMonth}日" + day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.JAPANESE))
        assertFalse(screen.shows("Today"))
    }
}
