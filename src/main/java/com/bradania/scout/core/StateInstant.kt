/*
 * Lets kotlinx.serialization store java.time.Instant values as plain strings: encoding writes the
 * instant's string form and decoding parses it back, so a round trip keeps the exact instant.
 */
package com.bradania.scout.core

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Instants are serialized as ISO-8601 strings.
object StateInstant : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.scout.Instant", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    /**
     * Instant.parse throws DateTimeParseException, not a SerializationException, on malformed
     * text.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
