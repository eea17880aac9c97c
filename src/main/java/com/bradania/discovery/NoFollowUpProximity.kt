package com.bradania.discovery

/**
 * A [FollowUpProximity] that matches no themes and wants no abstracts.
 */
object NoFollowUpProximity : FollowUpProximity {
    override val wantsAbstracts = false

    /**
     * Any input, empty or not, gives an empty map; `to` is never read.
     */
    override suspend fun nearestThemes(to: List<FollowUpAbstract>): Map<String, FollowUpThemeMatch> = emptyMap()
}
