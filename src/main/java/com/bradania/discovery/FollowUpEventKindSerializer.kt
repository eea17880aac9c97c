/*
 * Converts an event kind to and from JSON: an object with a single key naming the case, whose
 * value is an object holding that case's fields. serialize builds the whole element and hands it
 * to the JSON encoder. deserialize reads one element, requires exactly one entry, and dispatches
 * on its key. Both throw for any non-JSON encoder or decoder.
 */
package com.bradania.discovery

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The JSON serializer for a kind: an object holding exactly one case, itself an object. */
object FollowUpEventKindSerializer : KSerializer<FollowUpLibraryEvent.Kind> {
    override val descriptor = buildClassSerialDescriptor("com.bradania.discovery.FollowUpLibraryEvent.Kind")

    override fun serialize(encoder: Encoder, value: FollowUpLibraryEvent.Kind) {
        val json = encoder as? JsonEncoder ?: throw SerializationException("JSON only")
        val element = buildJsonObject {
            when (value) {
                is FollowUpLibraryEvent.Kind.PublishedVersion -> putJsonObject("publishedVersion") {
                    put("", value.doi)
                    // A null venue or date is left out instead of being written as null.
                    value.venue?.let { put("venue", it) }
                    value.publicationDate?.let { put("publicationDate", it) }
                }
                // Retracted carries no data, but it is still written as an empty object, because
                // deserialize requires every case to hold an object.
                FollowUpLibraryEvent.Kind.Retracted -> putJsonObject("retracted") { }
            }
        }
        json.encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): FollowUpLibraryEvent.Kind {
        val json = decoder as? JsonDecoder ?: throw SerializationException("JSON only")
        val element = json.decodeJsonElement()
        val single = element as? JsonObject ?: throw SerializationException("a kind is one case")
        // Rejects both an empty object and one naming two cases, such as one with both "retracted"
        // and "publishedVersion" keys.
        if (single.size != 1) throw SerializationException("a kind is one case")
        val (case, value) = single.entries.first()
        val payload = value as? JsonObject ?: throw SerializationException("a kind's case holds an object")
        return when (case) {
            "publishedVersion" -> {
                // Only the DOI is required; a missing venue or date does not stop decoding.
                val doi = OpenAlexJson.string(payload, "") ?: throw SerializationException("a published version has a DOI")
                FollowUpLibraryEvent.Kind.PublishedVersion(
                    doi = doi,
                    venue = OpenAlexJson.string(payload, "venue"),
                    publicationDate = OpenAlexJson.string(payload, "publicationDate"),
                )
            }
            "retracted" -> FollowUpLibraryEvent.Kind.Retracted
            else -> throw SerializationException("not a kind: $case")
        }
    }
}
