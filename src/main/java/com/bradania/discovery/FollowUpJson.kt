package com.bradania.discovery

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The follow-up files' JSON: unknown keys ignored, defaults written, nulls
 * left out, and object keys sorted so one state always encodes to the same text.
 */
object FollowUpJson {
    val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun <T> encode(serializer: KSerializer<T>, value: T): String =
        sorted(format.encodeToJsonElement(serializer, value)).toString()

    fun <T> decode(serializer: KSerializer<T>, text: String): T = format.decodeFromString(serializer, text)

    private fun sorted(element: JsonElement): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
            is JsonArray -> JsonArray(element.map(::sorted))
            else -> element
        }
}
