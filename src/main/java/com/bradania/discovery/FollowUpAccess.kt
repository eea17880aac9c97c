package com.bradania.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The access level for follow-ups, and the rule that resolves it.
 */
@Serializable
enum class FollowUpAccess {
    @SerialName("none") NONE,
    @SerialName("retractions") RETRACTIONS,
    @SerialName("full") FULL;

    val options: FollowUpEngine.Options
        get() = when (this) {
            NONE -> FollowUpEngine.Options.NONE
            RETRACTIONS -> FollowUpEngine.Options.RETRACTIONS
            FULL -> FollowUpEngine.Options.ALL
        }

    /** Full follow-ups. */
    val showsFollowUps: Boolean get() = this == FULL

    /** Published versions. */
    val showsPublishedVersions: Boolean get() = this == FULL

    /** Retraction markers. */
    val showsRetractions: Boolean get() = this != NONE

    companion object {
        /**
         * Nothing unless the library is watched; then full access with follow-ups, retractions when
         * unlocked, and nothing otherwise.
         */
        fun resolve(hasFollowUps: Boolean, unlocked: Boolean, watchesLibrary: Boolean): FollowUpAccess = when {
            // Watching the library gates everything: without it, follow-ups and unlock are
            // ignored.
            !watchesLibrary -> NONE
            // Follow-ups outrank unlock, so with a watched library and both true the result is
            // FULL.
            hasFollowUps -> FULL
            unlocked -> RETRACTIONS
            else -> NONE
        }
    }
}
