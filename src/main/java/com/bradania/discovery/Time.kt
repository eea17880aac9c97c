package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds

// Time arithmetic modelled on Foundation's Date.

/** Foundation's `Date.addingTimeInterval`. */
fun Instant.addingTimeInterval(interval: Duration): Instant =
    plusSeconds(interval.inWholeSeconds).plusNanos(interval.toComponents { _, nanoseconds -> nanoseconds.toLong() })

/** Foundation's `Date.timeIntervalSince` (returns negative intervals). */
fun Instant.timeIntervalSince(other: Instant): Duration =
    (epochSecond - other.epochSecond).seconds +
        (nano - other.nano).nanoseconds

/** The same difference, as Double seconds. */
fun Instant.secondsSince(other: Instant): Double =
    (epochSecond - other.epochSecond) + (nano - other.nano) / 1e9

/** `days * 24*60*60` seconds in Double arithmetic, so fractional days
 * keep sub-second precision. */
fun days(count: Double): Duration = (count * SECONDS_PER_DAY).seconds

const val SECONDS_PER_DAY = 24.0 * 60.0 * 60.0
