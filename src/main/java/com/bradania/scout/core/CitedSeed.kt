package com.bradania.scout.core

import kotlinx.serialization.Serializable

/** A seed together with its weight. */
@Serializable
data class CitedSeed(val seed: String, val weight: Double)
