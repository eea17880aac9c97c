package com.bradania.family

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * An Int read only from a JSON number with a whole value that fits: `1` and `1.0` read as 1;
 * `1.5`, `"1"` and `null` are refused.
 */
object WholeNumberSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.WholeNumber", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val element = decoder.bareLiteral("whole number")
        // intValueExact refuses a fraction and a value outside Int alike.
        return try {
            BigDecimal(element.content).intValueExact()
        } catch (_: NumberFormatException) {
            throw SerializationException("not a whole number: $element")
        } catch (_: ArithmeticException) {
            throw SerializationException("not a whole number: $element")
        }
    }
}

/**
 * The next JSON value when it is a bare literal (a number, `true` or `false`); a quoted value,
 * `null`, an array, an object and a decoder other than JSON are refused as not a [what].
 */
internal fun Decoder.bareLiteral(what: String): JsonPrimitive {
    val json = this as? JsonDecoder ?: throw SerializationException("JSON only")
    val element = json.decodeJsonElement()
    if (element !is JsonPrimitive || element.isString || element is JsonNull) {
        throw SerializationException("not a $what: $element")
    }
    return element
}
