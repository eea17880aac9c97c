package com.bradania.discovery

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * An [Instant] written to JSON as a number of milliseconds since the epoch, with any
 * sub-millisecond part kept as a decimal fraction.
 */
internal object InstantMillisSerializer : KSerializer<Instant> {

    // Described as a double; the value itself is written as a raw JSON number.
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "com.bradania.discovery.InstantMillis",
        PrimitiveKind.DOUBLE,
    )

    override fun serialize(encoder: Encoder, value: Instant) {
        // A whole figure as a whole figure: no decimal point reaches the document for the
        // common case.
        if (value.nano % 1_000_000 == 0) {
            // Instant keeps nano in 0..999,999,999 even before the epoch, so the sum holds there
            // too: -1 s plus 500,000,000 ns gives -500.
            encoder.encodeLong(value.epochSecond * 1_000 + value.nano / 1_000_000)
            return
        }
        // A sub-millisecond instant: the exact decimal figure, as an unquoted JSON literal.
        val figure = BigDecimal.valueOf(value.epochSecond).multiply(THOUSAND)
            .add(BigDecimal.valueOf(value.nano.toLong()).movePointLeft(6))
        // Only this branch needs JSON; a whole-millisecond value encodes with any format.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("JSON only")
        // 1 s plus 1,500,500 ns gives 1001.5005; the plain form keeps an exponent out of the
        // number.
        jsonEncoder.encodeJsonElement(JsonUnquotedLiteral(figure.stripTrailingZeros().toPlainString()))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("JSON only")
        val element = jsonDecoder.decodeJsonElement() as? JsonPrimitive
        // A quoted number is refused. JSON null and booleans pass this check and fail at parsing
        // below.
        if (element == null || element.isString) throw SerializationException("a date is a number of milliseconds")
        // Parsed as a decimal so no precision is lost, then rounded to the nanosecond.
        val millis = try {
            BigDecimal(element.content)
        } catch (_: NumberFormatException) {
            throw SerializationException("a date is a number of milliseconds")
        }
        // 1000.0005 ms is 1,000,000,500 ns: 1 s and 500 ns. A negative remainder is left as it is;
        // ofEpochSecond carries it into the seconds.
        val (seconds, nanos) = millis.movePointRight(6).setScale(0, RoundingMode.HALF_EVEN)
            .toBigInteger().divideAndRemainder(BigInteger.valueOf(1_000_000_000))
        return Instant.ofEpochSecond(seconds.toLong(), nanos.toLong())
    }

    private val THOUSAND = BigDecimal(1_000)
}
