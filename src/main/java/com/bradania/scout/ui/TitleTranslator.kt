package com.bradania.scout.ui

/**
 * Turns update titles into the UI language.
 */
interface TitleTranslator {
    /**
     * Translate the given [titles] into the language named by [language].
     */
    suspend fun translate(titles: Map<String, String>, language: String): Map<String, String>
}
