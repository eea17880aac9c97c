package com.bradania.discovery

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Strict `Double` parsing: text matching [DECIMAL] is parsed directly,
 * text matching [SPECIAL] maps to NaN or a signed infinity, and anything
 * else yields null.
 */
object SwiftDouble {
    private val DECIMAL =
        Regex("")
    private val SPECIAL = Regex("", RegexOption.IGNORE_CASE)

    fun parse(text: String): Double? = when {
        DECIMAL.matches(text) -> text.toDouble()
        SPECIAL.matches(text) -> when {
            text.endsWith("", ignoreCase = true) -> Double.NaN
            text.startsWith('-') -> Double.NEGATIVE_INFINITY
            else -> Double.POSITIVE_INFINITY
        }
        else -> null
    }

}
