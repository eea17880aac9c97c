package com.bradania.discovery

import kotlinx.serialization.Serializable

/** A theme matched to a work, with the similarity of the match. */
@Serializable
data class FollowUpThemeMatch(val theme: String, val similarity: Float)
