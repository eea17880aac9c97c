package com.bradania.scout.core

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Plans scout's morning notices against the shared ledger: at most one app holds a given local day.
 */
object NoticePolicy {
    const val APP = "scout"
    const val KIND = "today"

    // Local hour of day a notice is scheduled for.
    const val HOUR = 9

    // How many days ahead of today a free slot is looked for.
    const val LOOKAHEAD = 3

    const val KEEP_DAYS = 7L

    /** Whether another app holds a day whose local date is [day]'s. */
    fun isTaken(day: Instant, ledger: NoticesLedger, zone: ZoneId): Boolean {
        val date = day.atZone(zone).toLocalDate()
        // Scout's own entries never block a day, so a re-plan can take back the day it held
        // before.
        return ledger.last.any { entry ->
            entry.app != APP && entry.at.atZone(zone).toLocalDate() == date
        }
    }

    /** The first untaken day in [zone] from tomorrow through [LOOKAHEAD] days out, at [HOUR]:00,
     *  or null when the window is full. */
    fun nextSlot(after: Instant, ledger: NoticesLedger, zone: ZoneId): Instant? =
        (1..LOOKAHEAD)
            .asSequence()
            .map { ZonedDateTime.of(after.atZone(zone).toLocalDate().plusDays(it.toLong()), LocalTime.of(HOUR, 0), zone).toInstant() }
            .firstOrNull { !isTaken(it, ledger, zone) }

    /**
     * The ledger with every entry older than [KEEP_DAYS] days dropped, and every scout entry dated
     * after [now] as well.
     */
    fun releasing(ledger: NoticesLedger, now: Instant): NoticesLedger {
        val oldest = now.minus(KEEP_DAYS, ChronoUnit.DAYS)
        // An entry exactly at the cutoff is kept. For example, with now at day 10 09:00, entries
        // before day 3 09:00 go. Scout's future entries go so a re-plan frees its pending claim.
        // Scout's past entries stay as history.
        return ledger.copy(last = ledger.last.filter { !it.at.isBefore(oldest) && (it.app != APP || !it.at.isAfter(now)) })
    }

    /** The released [ledger] with [at] claimed for scout, entries sorted by time, then by app name. */
    fun claiming(ledger: NoticesLedger, at: Instant, now: Instant): NoticesLedger {
        // Releasing first drops any earlier future scout claim, so scout holds at most one future
        // day.
        val released = releasing(ledger, now)
        val claimed = (released.last + NoticesLedger.Entry(APP, at, KIND))
            .sortedWith(compareBy(NoticesLedger.Entry::at).thenBy(NoticesLedger.Entry::app))
        return released.copy(last = claimed)
    }
}
