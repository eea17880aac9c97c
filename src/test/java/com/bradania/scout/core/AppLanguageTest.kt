/*
 * Checks how AppLanguage picks the app language from the device's ordered language tags, and which
 * Locale it keeps for formatting.
 */
package com.bradania.scout.core

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class AppLanguageTest {
    @Test
    fun firstDeviceLanguageTheAppHasWinsAndKeepsItsRegionForFormatting() {
        // Unsupported languages are skipped and a tag written with an underscore still matches.
        // With no match, or with no tags at all, English is used with no region.
        val cases = listOf(
            listOf("en-GB", "ja-JP") to (AppLanguage.EN to Locale.UK),
            listOf("fr-FR", "ja_JP", "en-US") to (AppLanguage.JA to Locale.JAPAN),
            listOf("fr-FR", "de-DE") to (AppLanguage.EN to Locale.ENGLISH),
            emptyList<String>() to (AppLanguage.EN to Locale.ENGLISH),
        )
        for ((tags, expected) in cases) {
            val language = AppLanguage.resolve(tags)
            assertEquals("$tags", expected, language to AppLanguage.formattingLocale(language, tags))
        }
    }
}
