/*
 * Holds a serializable candidate with its found, first-shown and triage times, triage result and
 * id; every Instant uses StateInstant.
 */
package com.bradania.scout.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Shown and triage fields default to null, so a new record needs only candidate, foundAt and id.
 */
@Serializable
data class ScoutRecord(
    val candidate: Candidate,
    @Serializable(with = StateInstant::class)
    val foundAt: Instant,
    @Serializable(with = StateInstant::class)
    val firstShownAt: Instant? = null,
    val triage: Triage? = null,
    @Serializable(with = StateInstant::class)
    val triagedAt: Instant? = null,
    val id: String,
)
