/*
 * Holds one paper record with its score, cited papers and closest theme match, in a form
 * kotlinx.serialization can read and write.
 */
package com.bradania.discovery

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, title, isOpenAccess, score or cites is missing; any other missing field
 * becomes null.
 */
@Serializable
data class FollowUp(
    val id: String,
    val doi: String? = null,
    val title: String,
    val firstAuthor: String? = null,
    val venue: String? = null,
    val publicationDate: String? = null,
    val createdDate: String? = null,
    val type: String? = null,
    val isOpenAccess: Boolean,
    val pdfURL: String? = null,
    val landingURL: String? = null,
    val score: Double,
    val cites: List<FollowUpCitedPaper>,
    val nearestTheme: FollowUpThemeMatch? = null,
    val abstract: String? = null,
)
