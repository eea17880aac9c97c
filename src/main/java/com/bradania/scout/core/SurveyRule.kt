package com.bradania.scout.core

import java.time.Instant

// Asks once, after enough sorts and enough days since the first launch.
object SurveyRule {
    const val MINIMUM_DAYS = 14.0
    const val MINIMUM_SORTS = 5

    /**
     * A null first launch never asks. 14 days is 1,209,600,000 ms, and exactly that elapsed
     * qualifies.
     */
    fun shouldAsk(firstLaunchAt: Instant?, sortCount: Int, alreadyAsked: Boolean, now: Instant): Boolean =
        !alreadyAsked && firstLaunchAt != null && sortCount >= MINIMUM_SORTS &&
            (now.toEpochMilli() - firstLaunchAt.toEpochMilli()) >= MINIMUM_DAYS * 86_400_000
}
