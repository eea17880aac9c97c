package com.bradania.discovery

import kotlinx.serialization.Serializable

/** A follow-up event about one of the library's papers, with its unread state. */
@Serializable
data class FollowUpLibraryEvent(
    val seedId: String,
    val workId: String,
    val kind: Kind,
    val isNew: Boolean,
) {
    /**
     * Kind goes through its own serializer rather than the built-in sealed-class handling.
     */
    @Serializable(with = FollowUpEventKindSerializer::class)
    sealed class Kind {
        data object Retracted : Kind()
        data class PublishedVersion(
            val doi: String,
            val venue: String?,
            val publicationDate: String?,
        ) : Kind()
    }

    /** Stable across scans; an event is one *state*, not one occurrence. */
    val id: String
        get() = when (val k = kind) {
            // A retraction is keyed by seed alone, so any number of scans yield one event;
            // published versions also key on the DOI, one event per DOI.
            Kind.Retracted -> "retracted:$seedId"
            is Kind.PublishedVersion -> "published:$seedId:${k.doi}"
        }
}
