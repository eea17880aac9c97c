package com.bradania.discovery

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** What a background scan gets to say about itself in a notification. */
sealed class FollowUpNotice {
    /** A paper the user knew about has been withdrawn since. */
    data class Retracted(val title: String) : FollowUpNotice()

    /** [count] follow-ups, the first of them titled [firstTitle]. */
    data class Summary(val count: Int, val firstTitle: String) : FollowUpNotice()

    companion object {
        /**
         * What one scan is worth saying.
         *
         * A new retraction with a non-blank title outranks the summary. [title]
         * resolves a seed id to the paper's title.
         */
        fun make(
            access: FollowUpAccess,
            report: FollowUpReport,
            title: (String) -> String?,
        ): FollowUpNotice? {
            if (access.showsRetractions) {
                for (event in report.retractions) {
                    if (!event.isNew) continue
                    // An unknown or blank title skips to the next new retraction; if none
                    // qualifies, the summary is considered instead.
                    title(event.seedId).nilIfBlank()?.let { return Retracted(it) }
                }
            }

            val first = report.followUps.firstOrNull()
            // A summary needs a completed scan, so a scan that ended otherwise reports nothing
            // even with follow-ups.
            return if (
                access.showsFollowUps &&
                report.outcome == FollowUpReport.Outcome.Completed &&
                first != null
            ) {
                Summary(report.followUps.size, first.title)
            } else {
                null
            }
        }

        /**
         * When this scan reports: the first [hour] o'clock in [zone] strictly later
         * than [after] plus [lead].
         */
        fun fireDate(
            after: Instant,
            zone: ZoneId,
            hour: Int = 9,
            lead: Duration = 1.toDuration(DurationUnit.HOURS),
        ): Instant {
            val workAfter = after.addingTimeInterval(lead)
            // Days before workAfter's local date cannot hold a later candidate.
            var day: LocalDate = workAfter.atZone(zone).toLocalDate()
            // Step day by day until the wall-clock hour falls after the lead.
            while (true) {
                val candidate = at(day, hour, zone)
                // Strictly later: after 08:00 with a one-hour lead gives 09:00, which is not
                // later, so the next day's 09:00 is used; after 07:30 gives 09:00 the same day.
                if (candidate > workAfter) return candidate
                day = day.plusDays(1)
            }
        }

        /**
         * The wall-clock [hour] on [day] as an instant, in a zone where that hour may
         * not exist.
         *
         * In a gap (clocks spring forward) it lands on the *transition* instant.
         */
        private fun at(day: LocalDate, hour: Int, zone: ZoneId): Instant {
            val local = day.atTime(LocalTime.of(hour, 0))
            val transition = zone.rules.getTransition(local)
            // The missing hour maps to the moment clocks jump, not to a shifted hour.
            if (transition != null && transition.isGap) return transition.instant
            // In an overlap, ZonedDateTime.of takes the earlier offset.
            return ZonedDateTime.of(local, zone).toInstant()
        }
    }
}
