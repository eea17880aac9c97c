/*
 * Checks the Texts lookup. A key missing from a language's table falls back to the English table,
 * and hasOwn tells the two cases apart. A key missing from every table is returned as its own
 * name. The shown format methods must fill every placeholder in English and Japanese.
 */
package com.bradania.scout.core

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextsTest {
    @Test
    fun aKeyTheLanguageLacksComesFromEnglish() {
        val english = Texts.Table(mapOf("updateLater" to "Later", "updateAction" to "Update"), null)
        val japanese = Texts.Table(mapOf("updateAction" to "アップデート"), english)
        // The constructor taking a table is not public, so reflection builds a Texts over the
        // two-level Japanese table.
        val texts = Texts::class.java
            .getDeclaredConstructor(AppLanguage::class.java, Locale::class.java, Texts.Table::class.java)
            .apply { isAccessible = true }
            .newInstance(AppLanguage.JA, Locale.JAPAN, japanese)

        assertEquals("アップデート", texts.updateAction)
        assertEquals("Later", texts.updateLater)
        assertFalse(texts.hasOwn("updateLater"))
        // The key is in neither table, so its own name comes back.
        assertEquals("updateRequiredTitle", texts.updateRequiredTitle)
    }

    @Test
    fun placeholdersOfTheShownTextsAreFilledInBothLanguages() {
        for (t in listOf(Texts.EN, Texts.JA)) {
            val filled = listOf(
                t.laterButton(7) to listOf("7"), t.whyOne("<a>") to listOf("<a>"),
                t.whyTwo("<a>", "<b>") to listOf("<a>", "<b>"), t.authorsTwo("<a>", "<b>") to listOf("<a>", "<b>"),
                t.authorsMany("<a>") to listOf("<a>"), t.updateAvailableBody("1.2.0") to listOf("1.2.0"),
            )
            // A text passes when no '{' remains and every argument appears; the bracketed
            // arguments cannot be mistaken for template words.
            for ((text, args) in filled) assertTrue("${t.language}: $text", '{' !in text && args.all { it in text })
        }
    }
}
