package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable

/**
 * The cadence, decoupled from the clock so every test can pin `now`.
 */
object FollowUpSchedule {
    /** One full attempt per paper per week. */
    val INTERVAL: Duration = 7.toDuration(DurationUnit.DAYS)

    /** The minimum gap between two attempts made with the same access. */
    val RETRY_GAP: Duration = 6.toDuration(DurationUnit.HOURS)

    /** How far ahead of the clock a stored date may run. */
    val CLOCK_LEAD: Duration = 1.toDuration(DurationUnit.DAYS)

    /** Whether a lookup is due, given the access, the citing check and the last attempt. */
    fun isDue(
        access: FollowUpAccess,
        citingDue: Boolean,
        lastAttempt: Attempt?,
        now: Instant,
    ): Boolean {
        // Only FULL access is ever due, whatever the citing check says.
        if (access != FollowUpAccess.FULL) return false

        // A same-access attempt under six hours old blocks a retry; one dated after now does not
        // block.
        if (lastAttempt != null
            && access == lastAttempt.access
            && now >= lastAttempt.at
            && now.timeIntervalSince(lastAttempt.at) < RETRY_GAP
        ) {
            return false
        }
        return citingDue
    }

    /** A paper never looked up is due; a lookup dated in the future also counts as due. */
    fun paperIsDue(lastLookup: Instant?, now: Instant): Boolean {
        val last = lastLookup ?: return true
        if (now < last) return true
        // The boundary is inclusive: exactly seven days after the last lookup is already due.
        return now.timeIntervalSince(last) >= INTERVAL
    }

    /** When a lookup was last attempted, and with which access. */
    @Serializable
    data class Attempt(
        @Serializable(with = InstantMillisSerializer::class) val at: Instant,
        val access: FollowUpAccess,
    )
}
