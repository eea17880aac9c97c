package com.bradania.discovery

import kotlin.math.max

/**
 * What the band says for the open paper, in priority order: a retraction outranks a published
 * version.
 */
sealed class FollowUpBand {
    abstract val eventId: String

    data class Retracted(override val eventId: String, val highlights: Int) : FollowUpBand()
    data class PublishedVersion(override val eventId: String, val doi: String, val venue: String?) : FollowUpBand()

    companion object {
        /**
         * The band for [documentId] among its undismissed events. Retractions show when
         * [FollowUpAccess.showsRetractions]; a published version only when
         * [FollowUpAccess.showsPublishedVersions].
         */
        fun band(
            documentId: String?,
            events: List<FollowUpLibraryEvent>,
            dismissed: Set<String>,
            access: FollowUpAccess,
            highlightCount: Int,
        ): FollowUpBand? {
            // A null or empty id has no band, even if events carry an empty seedId.
            if (documentId.isNullOrEmpty()) return null
            val due = events.filter { it.seedId == documentId && it.id !in dismissed }
            // Checked first so a retraction wins even when a published-version event is also due.
            if (access.showsRetractions) {
                // A negative highlight count is clamped to zero.
                due.firstOrNull { it.kind == FollowUpLibraryEvent.Kind.Retracted }
                    ?.let { return Retracted(it.id, max(0, highlightCount)) }
            }
            if (access.showsPublishedVersions) {
                // The first due published version in list order wins.
                for (e in due) {
                    val k = e.kind
                    if (k is FollowUpLibraryEvent.Kind.PublishedVersion) {
                        return PublishedVersion(e.id, k.doi, k.venue.nilIfBlank())
                    }
                }
            }
            // Also reached when access shows neither kind or no event is due.
            return null
        }
    }
}
