package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Whether a batch is still worth showing. */
object FollowUpFreshness {
    /** How long after its check a batch stays shown. */
    val SHOWN_FOR: Duration = 14.toDuration(DurationUnit.DAYS)

    /**
     * Whether [batch] was checked less than [SHOWN_FOR] before [now], allowing
     * its check time to lie up to FollowUpSchedule.CLOCK_LEAD after [now].
     */
    fun isCurrent(batch: FollowUpBatch?, now: Instant): Boolean {
        if (batch == null) return false
        val age = now.timeIntervalSince(batch.checkedAt)
        return age >= -FollowUpSchedule.CLOCK_LEAD && age < SHOWN_FOR
    }

    /** The batch to show: a current one with something ranked, else `null`. */
    fun shown(batch: FollowUpBatch?, now: Instant): FollowUpBatch? =
        batch?.takeIf { isCurrent(it, now) && it.ranked.isNotEmpty() }
}
