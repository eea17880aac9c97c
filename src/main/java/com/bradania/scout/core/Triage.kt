package com.bradania.scout.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The wire token is the serialized form.
@Serializable
enum class Triage(val wire: String) {
    @SerialName("read") READ("read"),
    @SerialName("later") LATER("later"),
    @SerialName("dismissed") DISMISSED("dismissed"),
}
