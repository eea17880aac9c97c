/*
 * Holds persisted follow-up state as a serializable value: check, status and not-before times,
 * per-key resolutions, seen values, announced keys and the latest batch.
 */
package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Decoding fails when version, resolutions, seen or announced is missing from the input, even
 * though they have defaults; the other fields fall back to null.
 */
@Serializable
data class FollowUpState(
    @Required val version: Int = CURRENT_VERSION,
    @Serializable(with = InstantMillisSerializer::class) val lastCheckAt: Instant? = null,
    @Serializable(with = InstantMillisSerializer::class) val lastStatusAt: Instant? = null,
    @Serializable(with = InstantMillisSerializer::class) val notBefore: Instant? = null,
    @Required val resolutions: Map<String, Resolution> = emptyMap(),
    @Required val seen: Map<String, String> = emptyMap(),
    @Required val announced: Set<String> = emptySet(),
    val latest: FollowUpBatch? = null,
) {
    // Keeps only the seen entries whose value sorts at or after `before`.
    internal fun forgetSeen(before: String): FollowUpState = copy(
        seen = seen.filterValues { it >= before },
    )

    /**
     * The workId may be null, but the at time must be present; citedByCount defaults to null.
     */
    @Serializable
    data class Resolution(
        val workId: String?,
        @Serializable(with = InstantMillisSerializer::class) val at: Instant,
        val citedByCount: Int? = null,
    )

    companion object {
        // Instances built without an explicit version get this value.
        const val CURRENT_VERSION = 1
        const val FILE_NAME = "followups.json"
    }
}
