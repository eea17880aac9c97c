package com.bradania.family

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The JSON of one family file format at one [version]. The value itself writes its version
 * field; decode refuses text whose version is missing or any other than [version].
 */
class FamilyFormat<T>(
    private val serializer: KSerializer<T>,
    private val version: Int,
) {
    fun encode(value: T): String = JSON.encodeToString(serializer, value)

    /** Throws [SerializationException] for malformed text and for any version but [version]. */
    fun decode(text: String): T {
        val element = JSON.parseToJsonElement(text)
        // The version is checked before any other field is decoded.
        val found = (element as? JsonObject)?.get("version")
            ?.let { JSON.decodeFromJsonElement(WholeNumberSerializer, it) }
        if (found != version) throw SerializationException("Unknown family file version: $found")
        return JSON.decodeFromJsonElement(serializer, element)
    }

    private companion object {
        /** Fields other apps add are skipped; nulls are left out and read back from absence. */
        @OptIn(ExperimentalSerializationApi::class)
        val JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
