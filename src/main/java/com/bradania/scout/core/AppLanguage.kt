package com.bradania.scout.core

import java.util.Locale

/** A language the app has a text table for; [id] names the table, `texts/{id}.json`. */
enum class AppLanguage(val id: String, val rightToLeft: Boolean = false) {
    EN("en"),
    JA("ja"),
    ;

    companion object {
        /** The first device tag whose language the app has, else English. */
        fun resolve(tags: List<String>): AppLanguage =
            tags.firstNotNullOfOrNull { tag -> entries.firstOrNull { it.id == locale(tag).language } } ?: EN

        /**
         * Dates and numbers follow the first device tag of that language, so "en-GB" keeps its
         * region; without one, the language alone.
         */
        fun formattingLocale(language: AppLanguage, tags: List<String>): Locale =
            tags.map(::locale).firstOrNull { it.language == language.id } ?: Locale.forLanguageTag(language.id)

        // "ja_JP" is read as "ja-JP".
        private fun locale(tag: String): Locale = Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
