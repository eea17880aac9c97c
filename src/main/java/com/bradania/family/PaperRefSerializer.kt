package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A [PaperRef] written as its text form; text [PaperRef.parse] refuses fails decoding. */
object PaperRefSerializer : KSerializer<PaperRef> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.PaperRef", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PaperRef) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): PaperRef {
        val text = decoder.decodeString()
        return PaperRef.parse(text) ?: throw SerializationException("not a paper ref: $text")
    }
}
