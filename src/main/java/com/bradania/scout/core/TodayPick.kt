package com.bradania.scout.core

import kotlinx.serialization.Serializable

// Serialized as `{"day":…,"keys":[…]}`.
@Serializable
data class TodayPick(val day: String, val keys: List<String>)
