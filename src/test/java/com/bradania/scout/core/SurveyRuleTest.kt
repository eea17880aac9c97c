/*
 * Pins the survey rule at its edges. The survey is asked at exactly fourteen days after the first
 * launch with five sorts, if it has not been asked yet. One millisecond earlier, four sorts, an
 * earlier ask or an unknown first launch each give false.
 */
package com.bradania.scout.core

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyRuleTest {
    private val first = Instant.parse("2025-01-01T00:00:00Z")
    private val day14 = first.plus(Duration.ofDays(14))

    @Test
    fun asksFromDayFourteenAndFiveSortsUntilAsked() {
        assertTrue(SurveyRule.shouldAsk(first, 5, false, day14))
        assertFalse(SurveyRule.shouldAsk(first, 5, false, day14.minusMillis(1)))
        assertFalse(SurveyRule.shouldAsk(first, 4, false, day14))
        assertFalse(SurveyRule.shouldAsk(first, 5, true, day14))
        assertFalse(SurveyRule.shouldAsk(null, 5, false, day14))
    }
}
